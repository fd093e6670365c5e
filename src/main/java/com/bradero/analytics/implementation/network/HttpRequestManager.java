package com.bradero.analytics.implementation.network;

import com.bradero.analytics.implementation.util.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the main thread and hands their outcome to the main looper.
 */
public class HttpRequestManager
{
	private final ExecutorService executor = Executors.newCachedThreadPool();


	void execute(Runnable request)
	{
		executor.execute(request);
	}

	void dispatchToMainThread(Runnable callback)
	{
		ThreadUtils.runOnUiThread(callback);
	}
}
