package com.bradero.analytics.implementation.network;

/**
 * Told on the main looper how a request ended: exactly one of these is called.
 */
public interface HttpRequestListener<T extends HttpRequest>
{
	/** The server answered with a 2xx status. */
	void onFinish(T request);

	/** The server answered with another status (the code), or the request could not be sent (-1). */
	void onFailure(T request, int errorCode, String errorMessage);

	/** The request was interrupted before it ended. */
	void onCancel(T request);
}
