// Stand-in for Unity's UnityPlayer, which the Unity engine supplies at run time; only the member the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, set by the engine. */
    public static Activity currentActivity;
}
