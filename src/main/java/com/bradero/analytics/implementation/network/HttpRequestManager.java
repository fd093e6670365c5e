package com.bradero.analytics.implementation.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the main thread and hands their outcome to the main looper.
 */
public class HttpRequestManager
{
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());


	void execute(Runnable request)
	{
		executor.execute(request);
	}

	void dispatchToMainThread(Runnable callback)
	{
		mainHandler.post(callback);
	}
}
