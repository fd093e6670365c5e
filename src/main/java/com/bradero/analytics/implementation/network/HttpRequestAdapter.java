package com.bradero.analytics.implementation.network;

/**
 * A listener that ignores every outcome; override the ones of interest.
 */
public class HttpRequestAdapter<T extends HttpRequest> implements HttpRequestListener<T>
{
	@Override
	public void onFinish(T request)
	{
	}

	@Override
	public void onFailure(T request, int errorCode, String errorMessage)
	{
	}

	@Override
	public void onCancel(T request)
	{
	}
}
