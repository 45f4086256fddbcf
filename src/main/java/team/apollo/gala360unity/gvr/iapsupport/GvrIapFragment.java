/*
 * Provides a headless, retained fragment through which an activity starts a purchase and sign-in
 * flow and receives its outcome. getInstance finds or adds the fragment by tag, and requestIap
 * stores the caller's callback and launches TransitionVRActivity with the purchase parameters as
 * intent extras. TransitionVRActivity later reports back through the static setIapResult and
 * setLoginResult, which forward to the stored callback. The callback is static shared state, so
 * results go to whichever callback the latest requestIap installed, and results arriving before
 * any request are dropped.
 */
package team.apollo.gala360unity.gvr.iapsupport;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.vr.ndk.base.DaydreamApi;

public class GvrIapFragment extends Fragment {
    private static final String TAG = "GvrIapFragment";
    /**
     * Static so that TransitionVRActivity, a separate activity with no reference to this fragment,
     * can deliver results; each requestIap call overwrites it.
     */
    private static GvrIapFragment.IapCallback iapCallback = null;
    public static final String FRAGMENT_TAG = "avr_GvrIapFragment";
    /**
     * Reuses the fragment already registered under FRAGMENT_TAG, otherwise adds a new UI-less one;
     * commit() only schedules the transaction, so the fragment may not be attached yet when
     * returned, and null is returned if creation threw.
     */
    public static GvrIapFragment getInstance(Activity parentActivity) {
        GvrIapFragment fragment = (GvrIapFragment) parentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if(fragment == null) {
            try {
                Log.i(TAG, "Creating GvrIapFragment");
                fragment = new GvrIapFragment();
                FragmentTransaction trans = parentActivity.getFragmentManager().beginTransaction();
                trans.add(fragment, FRAGMENT_TAG);
                trans.commit();
            }catch(Throwable e){
                Log.e(TAG, "Cannot launch GvrIapFragment:" + e.getMessage(), e);
                fragment = null;
            }
        }
        return fragment;
    }

    public interface IapCallback{
        void OnIapResult(boolean success, String errMsg, String receiptData);
        void OnLoginResult(boolean success, String errMsg, String account_id, String token, String email, String image_url, String name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes of the host activity instead of
        // recreating it.
        setRetainInstance(true);
    }

    /**
     * Stores the callback first so results from the launched activity can reach it, then posts the
     * launch to the UI thread; the fragment must be attached, since getActivity() and getContext()
     * are used.
     */
    public void requestIap(final String serverClientId, final String devKey, final boolean isCardboard, final String sku, final boolean subscribe, final IapCallback callback) {
        Log.i(TAG, "requestIap");
        iapCallback = callback;

        this.getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Log.i(TAG, "on android ui thread run");
                ComponentName componentName = new ComponentName(getContext(), TransitionVRActivity.class);
                Log.i(TAG, "componentName:" + componentName);
                final Intent intent = DaydreamApi.createVrIntent(componentName);
                intent.putExtra("DEV_KEY", devKey);
                intent.putExtra("SKU", sku);
                intent.putExtra("SERVER_CLIENT_ID", serverClientId);
                intent.putExtra("IS_SUBSCRIBE", subscribe);
                intent.putExtra("IS_CARDBOARD", isCardboard);

                // Cardboard starts the activity directly; otherwise the intent is launched through
                // the Daydream API and the API object is closed right after.
                if(isCardboard) {
                    startActivity(intent);
                } else {
                    DaydreamApi daydreamApi = DaydreamApi.create(getContext());
                    Log.i(TAG, "will launch vr intent:" + intent);
                    daydreamApi.launchInVr(intent);
                    daydreamApi.close();
                }
            }
        });
    }

    /**
     * Called from TransitionVRActivity on every purchase outcome, including cancels; with no
     * callback stored the result is only logged as a warning.
     */
    public static void setIapResult(boolean success, String errMsg, String data) {
        Log.i(TAG, "setIapResult: success:" + success + " err:" + errMsg);
        if(iapCallback != null) {
            iapCallback.OnIapResult(success, errMsg, data);
        } else {
            Log.w(TAG, "iap callback object is null!");
        }
    }

    /**
     * Unlike setIapResult, a missing callback here drops the login result without any log.
     */
    public static void setLoginResult(boolean success, String errMsg, String account_id, String token, String email, String image_url, String name) {
        Log.i(TAG, "setLoginResult: success:" + success + " err:" + errMsg);
        if(iapCallback != null) {
            iapCallback.OnLoginResult(success, errMsg, account_id, token, email, image_url, name);
        }
    }
}
