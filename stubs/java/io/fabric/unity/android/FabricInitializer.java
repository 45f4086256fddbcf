package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric's Unity initializer (a crash-reporting service that is not rebuilt here):
 * it only records who initialised it.
 */
public class FabricInitializer {
    public enum Caller { Unity, Android }

    public static void initializeFabric(Context context, Caller caller) {
        Log.i("Fabric", "Fabric initialised by " + caller + " for " + context.getPackageName());
    }
}
