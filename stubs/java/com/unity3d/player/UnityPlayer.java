package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here). As Unity's own does, creating the
 * player for an activity makes that activity the current one, which plug-in code reads.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }
}
