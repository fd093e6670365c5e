package com.bradero.analytics.implementation.network;

import com.bradero.analytics.implementation.util.json.JSON;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A request whose answer is a JSON object; any other answer is a failure.
 */
public class HttpJSonRequest extends HttpRequest
{
	private JSON responseJson;


	public HttpJSonRequest(String url)
	{
		super(url);
	}

	@Override
	protected void onResponse(byte[] body) throws Exception
	{
		responseJson = new JSON(new JSONObject(new String(body, StandardCharsets.UTF_8)));
	}

	public JSON getResponseJson()
	{
		return responseJson;
	}
}
