package com.google.vr.ndk.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for Daydream's DaydreamApi (the headset and its VR system are not here). launchInVr
 * starts the intent; exitFromVr starts an exit intent for result, so that the answer reaches the
 * activity's onActivityResult with the given request code.
 */
public class DaydreamApi {
    public static final String ACTION_EXIT_VR = "com.google.vr.ndk.base.EXIT_VR";
    private static final String TAG = "DaydreamApi";
    private final Context context;

    private DaydreamApi(Context context) {
        this.context = context;
    }

    public static DaydreamApi create(Context context) {
        return new DaydreamApi(context);
    }

    public static Intent createVrIntent(ComponentName componentName) {
        return new Intent(Intent.ACTION_MAIN).setComponent(componentName);
    }

    public void launchInVr(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void exitFromVr(Activity activity, int requestCode, Intent exitIntent) {
        activity.startActivityForResult(new Intent(ACTION_EXIT_VR), requestCode);
    }

    public void launchVrHomescreen() {
        // Only logs in this stub; Daydream's own opens the VR home screen.
        Log.i(TAG, "launchVrHomescreen");
    }

    public void close() {
    }
}
