/*
 * Sends one HTTP request on its manager's executor and reports the outcome through the manager's
 * dispatch to the main looper. The caller sets the method, body, listener and manager, then calls
 * start. Subclasses read a 2xx body in onResponse on the worker thread. An exception there, or
 * while sending, becomes a failure with code -1.
 */
package com.bradero.analytics.implementation.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Objects;

/**
 * Sends one request with HttpURLConnection on its manager's threads. The listener learns on the
 * main looper whether it finished (2xx), failed or was cancelled.
 */
public class HttpRequest
{
	/**
	 * Used for both the connect and the read timeout; each applies on its own, to connecting and
	 * to every read.
	 */
	private static final int TIMEOUT_MS = 30000;

	private final String url;
	private String method = "GET";
	private byte[] httpBody;
	@SuppressWarnings("rawtypes")
	private HttpRequestListener listener;
	private HttpRequestManager manager;


	public HttpRequest(String url)
	{
		Objects.requireNonNull(url, "'url' is null");
		this.url = url;
	}

	public void setMethodPost()
	{
		method = "POST";
	}

	public void setHttpBody(byte[] httpBody)
	{
		this.httpBody = httpBody;
	}

	public void setListener(HttpRequestListener<? extends HttpRequest> listener)
	{
		this.listener = listener;
	}

	public void setManager(HttpRequestManager manager)
	{
		this.manager = manager;
	}

	public void start()
	{
		// The manager must be set before start, so a missing one fails on the caller's thread and
		// never reaches the executor.
		Objects.requireNonNull(manager, "'manager' is null");
		manager.execute(new Runnable()
		{
			@Override
			public void run()
			{
				send();
			}
		});
	}

	/**
	 * Reads the body of a 2xx answer; an exception turns the answer into a failure.
	 */
	protected void onResponse(byte[] body) throws Exception
	{
	}

	private void send()
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);

			// Only a request with a body writes one, always labelled as UTF-8 JSON. Without
			// setDoOutput, getOutputStream would throw.
			if (httpBody != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream())
				{
					out.write(httpBody);
				}
			}

			int code = connection.getResponseCode();
			// A status outside 200..299, such as 404, reports that code as the failure. The body
			// is not read and onResponse is skipped.
			if (code < 200 || code >= 300)
			{
				dispatchFailure(code, connection.getResponseMessage());
				return;
			}

			try (InputStream in = connection.getInputStream())
			{
				// onResponse runs before dispatchFinish, so a parse error in a subclass reaches
				// the generic catch and the listener gets a failure instead of a finish.
				onResponse(readAll(in));
			}
			dispatchFinish();
		}
		catch (InterruptedIOException e)
		{
			// SocketTimeoutException is a subclass of InterruptedIOException, so it is told apart
			// here: a timeout is a failure (-1), and any other interruption is a cancel.
			if (e instanceof SocketTimeoutException)
				dispatchFailure(-1, e.toString());
			else
				dispatchCancel();
		}
		catch (Exception e)
		{
			dispatchFailure(-1, e.toString());
		}
		finally
		{
			// Runs on every path, including the early return after a non-2xx status.
			if (connection != null)
				connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 at end of stream; each chunk of up to 4096 bytes is appended in order.
		for (int n; (n = in.read(buffer)) != -1; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private void dispatchFinish()
	{
		manager.dispatchToMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onFinish(HttpRequest.this);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void dispatchFailure(final int errorCode, final String errorMessage)
	{
		manager.dispatchToMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onFailure(HttpRequest.this, errorCode, errorMessage);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void dispatchCancel()
	{
		manager.dispatchToMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onCancel(HttpRequest.this);
			}
		});
	}
}
