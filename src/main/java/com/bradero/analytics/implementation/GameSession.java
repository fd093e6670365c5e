/*
 * Measures how long a game session lasts and keeps a running copy of that length in
 * SharedPreferences. start records the start time and posts a repeating 30-second timer on the
 * main looper. Each tick writes the elapsed seconds under one preference key. stop cancels the
 * timer, fixes the stop time and removes the key. The static loadDuration and clearSavedDuration
 * read and clear that same key, so a saved value is left behind only if stop did not run after the
 * last tick.
 */
package com.bradero.analytics.implementation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bradero.analytics.implementation.util.Log;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class GameSession {

	private static final String PREFS_NAME = "com.bradero.analytics.GameSession";
	private static final String PREFS_KEY_LAST_GAME_SESSION_DURATION = "lastGameSessionDuration";

	private static final int TAG = 0;

	private long startTimestamp;
	private long stopTimestamp;

	/**
	 * Timer period in milliseconds: 30.0f * 1000 gives 30000, which scheduleUpdateTimer logs as
	 * 30.0 seconds.
	 */
	private static final long UPDATE_TIMER_INTERVAL = (long) (30.0f * 1000);

	/**
	 * Holds the application context weakly; once it has been collected, saving and clearing are
	 * skipped with an error log.
	 */
	private WeakReference<Context> contextRef;
	private Handler handler;
	private Runnable timerRunnable;

	public GameSession(Context context) {
		Objects.requireNonNull(context, "Context is null");

		contextRef = new WeakReference<Context>(context.getApplicationContext());

		// Bound to the main looper, so every timer tick runs on the main thread whatever thread
		// created the session.
		handler = new Handler(Looper.getMainLooper());
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				onUpdateTimer();
			}
		};
	}

	public void start() {
		startTimestamp = System.currentTimeMillis();
		// A zero stop time is what isSessionActive treats as a running session, so duration()
		// measures against the current clock.
		stopTimestamp = 0;
		scheduleUpdateTimer();
	}

	public void stop() {
		cancelUpdateTimer();
		stopTimestamp = System.currentTimeMillis();
		// With the key removed, loadDuration returns its default 0 until a later tick saves again.
		clearSavedDuration();
	}

	private void scheduleUpdateTimer() {
		// Cancelling first keeps a second start() from leaving two timer chains posted at once.
		cancelUpdateTimer();

		float timerIntervalS = UPDATE_TIMER_INTERVAL * 1e-3f;
		Log.d(TAG, "Schedule game session update timer: %s", Float.toString(timerIntervalS));
		postTimerRunnable(UPDATE_TIMER_INTERVAL);
	}

	private void cancelUpdateTimer() {
		handler.removeCallbacks(timerRunnable);
		Log.d(TAG, "Cancel game session update timer");
	}

	private void onUpdateTimer() {
		saveDuration();
		// Reposting from inside the tick keeps the timer repeating until cancelUpdateTimer removes
		// the pending callback.
		postTimerRunnable(UPDATE_TIMER_INTERVAL);
	}

	private void postTimerRunnable(long delayMs) {
		handler.postDelayed(timerRunnable, delayMs);
	}

	private void saveDuration() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "Can't save game session duration: context is lost");
			return;
		}

		float duration = duration();
		saveDuration(context, duration);

		Log.d(TAG, "Saved game session duration: %g", duration);
	}

	private void clearSavedDuration() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "Can't clear saved game session duration: context is lost");
			return;
		}

		clearSavedDuration(context);
	}

	private static void saveDuration(Context context, float durationS) {
		Objects.requireNonNull(context, "Context is null");

		SharedPreferences.Editor editor = editPreferences(context);

		editor.putFloat(PREFS_KEY_LAST_GAME_SESSION_DURATION, durationS);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static float loadDuration(Context context) {
		Objects.requireNonNull(context, "Context is null");

		SharedPreferences prefs = getPreferences(context);
		return prefs.getFloat(PREFS_KEY_LAST_GAME_SESSION_DURATION, 0);
	}

	public static void clearSavedDuration(Context context) {
		Objects.requireNonNull(context, "Context is null");

		SharedPreferences.Editor editor = editPreferences(context);

		editor.remove(PREFS_KEY_LAST_GAME_SESSION_DURATION);
		editor.commit();
	}

	private static SharedPreferences.Editor editPreferences(Context context) {
		SharedPreferences prefs = getPreferences(context);
		return prefs.edit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public float duration() {
		float duration;

		if (isSessionActive()) {
			long nowMs = System.currentTimeMillis();
			// Milliseconds become seconds: started at 1,000,000 ms and read at 1,045,500 ms gives
			// 45500 * 0.001 = 45.5.
			duration = (nowMs - startTimestamp) * 1e-3f;
		} else {
			duration = (stopTimestamp - startTimestamp) * 1e-3f;
		}

		return duration;
	}

	private boolean isSessionActive() {
		return stopTimestamp == 0;
	}

	private Context getContext() {
		return contextRef.get();
	}

}
