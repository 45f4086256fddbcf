package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here). As Unity's own does, creating the
 * player for an activity makes that activity the current one, which plug-in code reads; like
 * Unity, it loads the native plug-ins (the video plugin stand-in, libvideoplugin) first.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    static {
        System.loadLibrary("videoplugin");
    }

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }
}
