/*
 * Runs the 2D purchase screen reached from VR: it reads the SKU, license key and client id from
 * the launching intent, leaves VR, lets the user sign in with Google, then buys or subscribes
 * through BillingProcessor. Control moves through onCreate, then onActivityResult for the VR exit,
 * the sign-in result and finally the billing result, with the purchase started automatically by
 * automateBuyPremium once sign-in has succeeded. The fields bp, mSkuToBuy, mIsSubscribe, account
 * and mSignInResult carry state between these steps, so setupService has to run before any result
 * arrives. Each ending path reports through GvrIapFragment.setIapResult and then calls finish().
 */
package team.apollo.gala360unity.gvr.iapsupport;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.vr.ndk.base.DaydreamApi;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

public class TransitionVRActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler, GoogleApiClient.OnConnectionFailedListener {
    private static final int RC_ASK_PERMISSION = 778;
    private static final String TAG = "TransitionVRActivity";
    /**
     * Request code for the Daydream exit-VR result; the Cardboard path also feeds it into
     * onActivityResult by hand to reuse the same handling.
     */
    private static final int RC_EXIT_VR = 777;
    private AudioManager mAudioManager;
    /**
     * Becomes true once VR has been left; until then onKeyDown intercepts the volume keys.
     */
    private boolean ExitVrSuccess;
    GoogleApiClient mGoogleApiClient;
    private static final int RC_SIGN_IN = 800;
    /**
     * onBillingError compares its error code with this value and treats a match as the item
     * already being owned.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Checked before the requested SKU in finishIfAlreadyOwned; holding this subscription counts
     * as owning the purchase whatever mSkuToBuy is.
     */
    String legacySku = "gp_premium_6_month";

    BillingProcessor bp;
    /**
     * Null until a sign-in result arrives; the exit-VR handler uses it to choose between showing
     * the sign-in button and the signed-in panel.
     */
    private GoogleSignInResult mSignInResult;
    String mSkuToBuy;
    boolean mIsSubscribe;

    private SkuDetails mSkuDetails;
    TransactionDetails mTransactionDetails;
    /**
     * Set on successful sign-in; its id and email become the developer payload of a purchase.
     */
    private GoogleSignInAccount account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transition_vr);

        // The listener re-applies the immersive flags whenever the status bar reappears, i.e. when
        // SYSTEM_UI_FLAG_FULLSCREEN is cleared.
        setImmersiveSticky();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setImmersiveSticky();
                }
            }
        });

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Extras written by GvrIapFragment.requestIap; absent booleans default to false, which
        // selects the Daydream path and a one-time purchase.
        Intent myIntent = getIntent();
        String key = myIntent.getStringExtra("DEV_KEY");
        String sku = myIntent.getStringExtra("SKU");
        String server_client_id = myIntent.getStringExtra("SERVER_CLIENT_ID");
        boolean subscribe = myIntent.getBooleanExtra("IS_SUBSCRIBE", false);
        boolean cardboard = myIntent.getBooleanExtra("IS_CARDBOARD", false);
        // Must come before the VR exit below, because the Cardboard branch calls onActivityResult
        // synchronously and its fallback branch dereferences bp.
        setupService(key, sku, subscribe);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(server_client_id)
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle(view);
            }
        });

        // On Daydream the UI stays hidden while the headset is still in VR; the exit-VR result
        // makes these views visible.
        int visibility = View.VISIBLE;
        if(!cardboard) {
            visibility = View.INVISIBLE;
        }
        findViewById(R.id.my_toolbar).setVisibility(visibility);
        findViewById(R.id.background).setVisibility(visibility);
        findViewById(R.id.login).setVisibility(visibility);
        findViewById(R.id.return_button).setVisibility(visibility);

        if(cardboard) {
            // Cardboard needs no VR exit, so an OK exit result is simulated to run the same setup
            // as Daydream.
            onActivityResult(RC_EXIT_VR, Activity.RESULT_OK, null);
        } else {
            DaydreamApi daydreamApi = DaydreamApi.create(this);
            Log.i(TAG, "call exitFromVr: activity:" + this);
            // The outcome comes back asynchronously to onActivityResult with RC_EXIT_VR.
            daydreamApi.exitFromVr(this, RC_EXIT_VR, null);
            daydreamApi.close();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop: ");
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume: ");

        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Defaults to true so that volume keys handled below are reported as consumed.
        boolean handled = true;
        // Until VR has been left, the volume keys adjust music volume directly, without sound or
        // vibration.
        if (ExitVrSuccess) {
            handled = super.onKeyDown(keyCode, event);
        } else {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    break;
                default:
                    handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    /**
     * Dispatches on the request code: the VR exit, the sign-in result, then anything else offered
     * to the billing processor, with super handling only codes the processor rejects.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "OnActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        if(requestCode == RC_EXIT_VR) {
            if (resultCode == Activity.RESULT_OK) {
                {
                    ExitVrSuccess = true;
                    findViewById(R.id.background).setVisibility(View.VISIBLE);
                    findViewById(R.id.return_button).setVisibility(View.VISIBLE);

                    findViewById(R.id.my_toolbar).setVisibility(View.VISIBLE);
                    // With no sign-in attempt yet the sign-in button is shown; with an earlier
                    // result the signed-in panel is restored instead.
                    if (mSignInResult == null) {
                        SignInButton signInButton = findViewById(R.id.sign_in_button);
                        signInButton.setSize(SignInButton.SIZE_STANDARD);
                        signInButton.setVisibility(View.VISIBLE);
                        findViewById(R.id.login).setVisibility(View.VISIBLE);
                    } else {
                        updateVisibility();
                    }
                    invalidateOptionsMenu();
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

                    // A successful earlier sign-in lets the purchase start as soon as VR has been
                    // left, without further taps.
                    if(mSignInResult != null && mSignInResult.isSuccess()) {
                        automateBuyPremium();
                    }
                }
            } else {
                // Any non-OK exit result counts as a cancel: the caller is told "User Cancel" and
                // the activity closes.
                Log.w(TAG, "exitFromVR returned "+resultCode+", finishing intent:"+ data );
                GvrIapFragment.setIapResult(false, "User Cancel", "");
                finish();
            }
        } else if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignResult(result);
            // Only success switches to the premium panel and starts the purchase; a failure leaves
            // the sign-in UI and the dialog from handleSignResult.
            if(result.isSuccess()) {
                updateVisibility();
            }

            invalidateOptionsMenu();
            if(result.isSuccess())
            {
                automateBuyPremium();
            }
        } else if(!bp.handleActivityResult(requestCode, resultCode, data)) { // billingprocessor handles IAP stuff
            Log.w(TAG, "Unknow requestCode");
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the VR home screen and reports a cancel before closing.
        DaydreamApi daydreamApi = DaydreamApi.create(this);
        daydreamApi.launchVrHomescreen();
        daydreamApi.close();

        GvrIapFragment.setIapResult(false, "User Cancel", "");
        finish();
    }

    private void automateBuyPremium() {
        // Passes a null view because BuyPremium ignores it; posting to the UI thread keeps the
        // purchase launch on the main thread.
        runOnUiThread(new Runnable(){ public void run() { BuyPremium(null); } });
    }

    public void returnToVR(View view) {
        Log.i(TAG, "returnToVR");
        // Leaving through this path is reported as a non-success with "nothing to do".
        GvrIapFragment.setIapResult(false, "nothing to do", "");
        finish();
    }

    private void setImmersiveSticky() {
        Log.i(TAG, "setImmersiveSticky");

        // Hides the navigation and status bars; IMMERSIVE_STICKY lets a swipe show them briefly
        // before they hide again.
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    @Override
    protected void onDestroy() {
        if (bp != null) {
            // bp is created in onCreate, so the null check only matters if destruction comes
            // before that.
            bp.release();
        }

        super.onDestroy();
    }

    public void setupService(String licenseKey, String sku, boolean subscribe) {
        // Passing this as handler routes onBillingInitialized, onProductPurchased and
        // onBillingError to this activity.
        bp = new BillingProcessor(this, licenseKey, this);
        mSkuToBuy = sku;
        mIsSubscribe = subscribe;
    }

    public void BuyPremium(View view) {
        if(mIsSubscribe) {
            SubscribeSku();
        } else {
            PurchaseSku();
        }
    }

    /**
     * Returns true after reporting success and finishing when the legacy subscription or the
     * requested SKU is already held, so callers start a purchase only on false. Ownership counts
     * from either a stored transaction or the owned flag; response data comes from the transaction
     * and is "" when only the flag is set. Example: no legacy record, mIsSubscribe false,
     * getPurchaseTransactionDetails returns null but isPurchased is true, so the caller gets
     * success with "".
     */
    private boolean finishIfAlreadyOwned() {
        TransactionDetails retrievedTransaction = bp.getSubscriptionTransactionDetails(legacySku);
        if(retrievedTransaction == null && !bp.isSubscribed(legacySku)) {
            if(mIsSubscribe) {
                retrievedTransaction = bp.getSubscriptionTransactionDetails(mSkuToBuy);
            } else {
                retrievedTransaction = bp.getPurchaseTransactionDetails(mSkuToBuy);
            }
            boolean subscribed;
            if(mIsSubscribe) {
                subscribed = bp.isSubscribed(mSkuToBuy);
            } else {
                subscribed = bp.isPurchased(mSkuToBuy);
            }

            if (retrievedTransaction != null || subscribed) {
                Log.i(TAG, "already owned:" + mSkuToBuy);
                String response = "";
                if (retrievedTransaction != null) {
                    response = retrievedTransaction.purchaseInfo.responseData;
                }
                GvrIapFragment.setIapResult(true, "", response);
                finish();
                return true;
            }else {
                return false;
            }
        } else {
            String response = "";
            Log.i(TAG, "already owned:" + legacySku);
            if (retrievedTransaction != null) {
                response = retrievedTransaction.purchaseInfo.responseData;
            }
            GvrIapFragment.setIapResult(true, "", response);
            finish();
            return true;
        }
    }

    private void SubscribeSku() {
        if(!finishIfAlreadyOwned()) {
            // The payload is "id:email" from the signed-in account; with no account the call
            // throws, the exception is caught and the payload becomes null.
            String devPayLoad;
            try {
                devPayLoad = account.getId();
                devPayLoad += ":" + account.getEmail();
            } catch (Exception e) {
                devPayLoad = null;
            }
            bp.subscribe(this, mSkuToBuy, devPayLoad);
        }
    }

    private void PurchaseSku() {
        if(!finishIfAlreadyOwned()) {
            // A one-time purchase carries only the account id as payload, or null when no account
            // is set.
            String devPayLoad;
            try {
                devPayLoad = account.getId();
            } catch (Exception e) {
                devPayLoad = null;
            }
            bp.purchase(this, mSkuToBuy, devPayLoad);
        }
    }

    // ======== IBillingHandler
    @Override
    public void onBillingInitialized() {
        Log.i(TAG, "onBillingInitialized");
        // Refreshes the processor's owned-purchase records so the ownership checks in
        // finishIfAlreadyOwned reflect the store, then fetches the listing details for the
        // requested SKU.
        boolean owned = bp.loadOwnedPurchasesFromGoogle();
        Log.i(TAG, "loadOwnedPurchasesFromGoogle: " + owned);
        SkuDetails detail;
        if(mIsSubscribe) {
            detail = bp.getSubscriptionListingDetails(mSkuToBuy);
        } else {
            detail = bp.getPurchaseListingDetails(mSkuToBuy);
        }
        mSkuDetails = detail;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Log.i(TAG, "onProductPurchased: " + productId + " details:" + details);
        Log.i(TAG, "responseData: " + details.purchaseInfo.responseData);
        // The purchase response data goes back to the caller unchanged, then the activity closes.
        GvrIapFragment.setIapResult(true, "", details.purchaseInfo.responseData);
        finish();
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        String errMsg = "";
        if(error != null) {
            errMsg = error.getMessage();
        }
        Log.i(TAG, "onBillingError: errCode:" + errorCode + " error: " + errMsg);
        // Only the already-owned code is acted on, by re-running the ownership check that reports
        // success; other errors are logged and the activity stays open.
        if(errorCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            finishIfAlreadyOwned();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        Log.i(TAG, "onPurchaseHistoryRestored");
    }

    // ======== OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed");
    }

    // ======== Sign

    public void signInWithGoogle(View view) {
        Log.i(TAG, "signInWithGoogle");
        // The result arrives in onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    void handleSignResult(GoogleSignInResult result) {
        // Stored before the success check so that a later exit-VR result knows an attempt was
        // made, even a failed one.
        mSignInResult = result;
        Log.i(TAG, "sign in result success? " + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            handleSignInSuccess(acct);
        } else {
            Status status = result.getStatus();
            Log.e(TAG, "sign status:" + status);
            Log.e(TAG, "status code:" + status.getStatusCode());
            Log.e(TAG, "status message:" + status.getStatusMessage());
            Log.e(TAG, "status code string:" + GoogleSignInStatusCodes.getStatusCodeString(status.getStatusCode()));
            // On failure a dialog shows the status; its button has no action beyond dismissing.
            new AlertDialog.Builder(this)
                    .setTitle("Sigin Failed")
                    .setMessage(status.toString())
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    void handleSignInSuccess( GoogleSignInAccount acct) {
        account = acct;
        try {
            // Objects.toString maps null fields to "" so setLoginResult never receives null
            // strings from the account.
            String user_id = Objects.toString(acct.getId(), "");
            String email = Objects.toString(acct.getEmail(), "");
            String idToken = Objects.toString(acct.getIdToken(), "");
            String displayName = Objects.toString(acct.getDisplayName(), "");
            Uri photoUri = acct.getPhotoUrl();
            String photoUrl = "";
            if(photoUri != null) {
                photoUrl = photoUri.toString();
            }

            GvrIapFragment.setLoginResult(true, "", user_id, idToken, email, photoUrl, displayName);

            // The profile photo is fetched only when a URL exists, and off the UI thread.
            if (!photoUrl.isEmpty()) {
                ImageView imgView = findViewById(R.id.user_photo_image);
                new DownloadImageTask(imgView).execute(photoUrl);
            }
        }catch(Exception e) {
            Log.e(TAG, "get account info exception:" + e.getMessage());
        }
    }

    void updateVisibility() {
        findViewById(R.id.login).setVisibility(View.INVISIBLE);
        findViewById(R.id.premium).setVisibility(View.VISIBLE);
        TextView tv = findViewById(R.id.user_info_textView);
        String displayName = "";
        // Without an account the greeting is formatted with "".
        if(account != null) {
            displayName = account.getDisplayName();
        }
        tv.setText(getString(R.string.sign_in_text_format, displayName));

        Button button = findViewById(R.id.return_button);
        button.setVisibility(View.VISIBLE);
    }

    public void changeAccount(View view) {
        // Signs out, restores the login panel, then restarts sign-in; the premium panel stays
        // hidden until a new successful result.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        findViewById(R.id.login).setVisibility(View.VISIBLE);
        findViewById(R.id.premium).setVisibility(View.INVISIBLE);
        invalidateOptionsMenu();
        signInWithGoogle(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transition_vr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The change-account menu item reuses changeAccount with a null view.
        if (id == R.id.change_account_item) {
            changeAccount(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads one image URL on a background thread and sets it on the given ImageView; any
     * failure yields a null bitmap, which clears the view in onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
