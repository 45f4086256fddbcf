package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Unity's player activity: it creates the player (which sets
 * UnityPlayer.currentActivity) where Unity would start its scenes.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, no player view is set as content.
        mUnityPlayer = new UnityPlayer(this);
    }
}
