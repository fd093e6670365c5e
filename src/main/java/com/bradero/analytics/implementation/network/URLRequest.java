package com.bradero.analytics.implementation.network;

import com.bradero.analytics.implementation.util.StringUtils;

import java.util.Map;
import java.util.Objects;

/**
 * Describes a request: its URL, HTTP method and body. HttpRequest sends it.
 */
public class URLRequest
{
	private final String absoluteURL;
	private String httpMethod = "GET";
	private byte[] httpBody;


	public URLRequest(String url)
	{
		Objects.requireNonNull(url, "'url' is null");
		this.absoluteURL = url;
	}

	/**
	 * The params are URL-encoded and added as the query.
	 */
	public URLRequest(String baseURL, Map<String, Object> params)
	{
		this(params == null || params.isEmpty()? baseURL :
				baseURL + (baseURL.contains("?")? "&" : "?") + StringUtils.encodeURLParams(params, true));
	}

	public String getAbsoluteURL()
	{
		return absoluteURL;
	}

	public void setHTTPMethod(String httpMethod)
	{
		this.httpMethod = httpMethod;
	}

	public byte[] getHTTPBody()
	{
		return httpBody;
	}

	public void setHTTPBody(byte[] httpBody)
	{
		this.httpBody = httpBody;
	}
}
