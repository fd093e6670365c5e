/*
 * Immutable holder for the identifiers taken from the startup parameters; the constructor checks
 * them once, so every later reader sees the same values.
 */
package com.bradero.analytics.implementation;

import java.util.Objects;

public class AppInfo
{
	public final String gameId;
	public final String appId;
	public final String token;
	public final String userId;


	/**
	 * Game ID, app ID and token must be non-null or a NullPointerException is thrown; the user ID
	 * is stored unchecked and may be null.
	 */
	public AppInfo(String gameId, String appId, String token, String userId)
	{
		Objects.requireNonNull(gameId, "'gameId' is null");
		Objects.requireNonNull(appId, "'appId' is null");
		Objects.requireNonNull(token, "'token' is null");

		this.gameId = gameId;
		this.appId = appId;
		this.token = token;
		this.userId = userId;
	}
}
