/*
 * Drives the in-app purchase flow under Robolectric. The fragment is attached to a Unity player
 * activity and asked for a purchase. It then launches TransitionVRActivity, which signs in and
 * talks to a billing service bound in place of the Play Store's. AsyncTasks run on a paused
 * executor, so the test decides when background work happens, and the main looper is idled after
 * each step. Each callback call becomes a line in answers, and the tests assert on that list, on
 * the requests the activity issued and on whether it finishes.
 */
package team.apollo.gala360unity.gvr.iapsupport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.vr.ndk.base.DaydreamApi;
import com.unity3d.player.UnityPlayerActivity;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.GoogleSignInResults;
import stubs.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class GvrIapFragmentTest {
  /**
   * Request code expected on the IntentSender request that opens the purchase screen.
   */
  private static final int BUY_REQUEST = 32459;
  /**
   * One line per callback call, in arrival order; an empty argument leaves two spaces side by
   * side, as in "iap true  " followed by the receipt.
   */
  private final List<String> answers = new ArrayList<String>();
  private final GvrIapFragment.IapCallback callback = new GvrIapFragment.IapCallback() {
    public void OnIapResult(boolean success, String errMsg, String receiptData) {
      answers.add("iap " + success + " " + errMsg + " " + receiptData);
    }

    public void OnLoginResult(boolean success, String errMsg, String id, String token, String email, String imageUrl, String name) {
      // The login line leaves out the image URL.
      answers.add("login " + success + " " + id + " " + token + " " + email + " " + name);
    }
  };
  /**
   * Recreated before each test, so owned purchases recorded in one test do not reach another.
   */
  private PlayBillingService billing;
  private PausedExecutorService background;
  /**
   * Fresh pair per test: its public half goes to requestIap and its private half signs purchases
   * that must be accepted.
   */
  private KeyPair keys;
  private Activity unity;

  @Before
  public void setUp() throws Exception {
    // Background AsyncTask work now waits in this queue until runAll is called.
    background = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(background);
    billing = new PlayBillingService(RuntimeEnvironment.getApplication());
    // Any bind to this component name reaches the billing object above.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "InAppBillingService"), billing);
    keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    unity = Robolectric.setupActivity(UnityPlayerActivity.class);
  }

  /** Unity's script asks for the purchase; the activity it launches starts and binds billing. */
  private TransitionVRActivity requestIap(boolean cardboard, String sku, boolean subscribe) {
    // The fragment comes from the Unity activity, and idling lets work posted during getInstance
    // finish before requestIap.
    GvrIapFragment fragment = GvrIapFragment.getInstance(unity);
    shadowOf(getMainLooper()).idle();
    // The public key is passed as its encoded bytes in Base64 without line breaks; receipts are
    // checked against it.
    fragment.requestIap("server-client-id", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
        cardboard, sku, subscribe, callback);
    shadowOf(getMainLooper()).idle();
    // Building TransitionVRActivity from the intent the fragment started gives it the same extras
    // the app would deliver.
    Intent intent = shadowOf(unity).getNextStartedActivity();
    TransitionVRActivity activity = Robolectric.buildActivity(TransitionVRActivity.class, intent).setup().get();
    shadowOf(getMainLooper()).idle();
    // Runs the queued background work, then idles so its results reach the activity before the
    // test continues.
    background.runAll();
    shadowOf(getMainLooper()).idle();
    return activity;
  }

  private static void signIn(TransitionVRActivity activity, Intent result) {
    ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
    IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    // Sign-in must be started with request code 800.
    assertEquals(800, signIn.requestCode);
    // Delivers the given result as the answer to that sign-in request.
    shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
    shadowOf(getMainLooper()).idle();
  }

  private String purchase(String sku, String payload) throws Exception {
    // Receipt JSON with purchaseState 0 and a purchase token built from the sku.
    return new JSONObject().put("orderId", "GPA.0001").put("packageName", "team.apollo.gala360unity")
        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
        .put("developerPayload", payload).put("purchaseToken", "token-" + sku).toString();
  }

  private static String sign(KeyPair keys, String data) throws Exception {
    // SHA1withRSA over the UTF-8 bytes, Base64 without wrapping: the same encoding used for the
    // key passed to requestIap.
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
  }

  private static Intent purchaseScreenResult(String data, String signature) {
    // The extras a finished purchase screen returns: response code 0, the receipt and its
    // signature.
    return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
        .putExtra("INAPP_DATA_SIGNATURE", signature);
  }

  @Test
  public void signsInAndBuysWithAPurchaseSignedForTheDevKey() throws Exception {
    TransitionVRActivity activity = requestIap(true, "premium", false);
    signIn(activity, GoogleSignInResults.forAccount("1234", "pat@example.com", "Pat", "id-token"));
    // The login answer comes before any purchase answer.
    assertEquals("[login true 1234 id-token pat@example.com Pat]", answers.toString());

    IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
    assertEquals(BUY_REQUEST, buy.requestCode);
    // The intent saved in the pending intent shows which sku and item type the activity asked the
    // purchase screen for.
    Intent screen = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
    assertEquals("premium", screen.getStringExtra("SKU"));
    assertEquals("inapp", screen.getStringExtra("ITEM_TYPE"));
    // The receipt carries the payload the activity sent, so the two attempts below differ only in
    // their signing key.
    String data = purchase("premium", screen.getStringExtra("DEVELOPER_PAYLOAD"));

    // a purchase signed with another key does not count
    KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    shadowOf(activity).callOnActivityResult(BUY_REQUEST, Activity.RESULT_OK, purchaseScreenResult(data, sign(other, data)));
    // Still a single answer: the wrongly signed receipt produced no callback, and the activity
    // stays open.
    assertEquals(1, answers.size());
    assertFalse(activity.isFinishing());

    shadowOf(activity).callOnActivityResult(BUY_REQUEST, Activity.RESULT_OK, purchaseScreenResult(data, sign(keys, data)));
    // errMsg is empty, hence the two spaces before the receipt.
    assertEquals("iap true  " + data, answers.get(1));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void anOwnedLegacySubscriptionAnswersSuccessWithoutBuying() throws Exception {
    // The payload holds the same id, 1234, as the account signed in below.
    String legacy = purchase("gp_premium_6_month", "subs:1234");
    // Marks this older subscription as already owned before the flow starts.
    billing.recordOwnedPurchase("subs", "gp_premium_6_month", legacy, sign(keys, legacy));
    TransitionVRActivity activity = requestIap(true, "premium_year", true);
    signIn(activity, GoogleSignInResults.forAccount("1234", "pat@example.com", "Pat", "id-token"));
    // A subscription request for premium_year is answered with the receipt of the owned older sku,
    // and no purchase screen is requested.
    assertEquals("iap true  " + legacy, answers.get(1));
    assertNull(shadowOf(activity).getLastIntentSenderRequest());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void failedSignInKeepsTheActivityOpenAndBackCancels() throws Exception {
    TransitionVRActivity activity = requestIap(true, "premium", false);
    signIn(activity, GoogleSignInResults.failure(GoogleSignInStatusCodes.SIGN_IN_FAILED));
    // A failed sign-in gives no callback at all, and the activity stays open for another try.
    assertTrue(answers.isEmpty());
    assertNull(shadowOf(activity).getLastIntentSenderRequest());
    assertFalse(activity.isFinishing());

    activity.onBackPressed();
    // Going back answers with "User Cancel" and an empty receipt.
    assertEquals("[iap false User Cancel ]", answers.toString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void daydreamExitRefusedAnswersUserCancel() {
    // With the first flag false, the activity first asks to leave VR before anything else.
    TransitionVRActivity activity = requestIap(false, "premium", false);
    IntentForResult exit = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DaydreamApi.ACTION_EXIT_VR, exit.intent.getAction());
    // Refusing to leave VR is reported the same way as going back.
    shadowOf(activity).receiveResult(exit.intent, Activity.RESULT_CANCELED, null);
    assertEquals("[iap false User Cancel ]", answers.toString());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void menuOffersChangeAccountAndReturnAnswersNothingToDo() {
    TransitionVRActivity activity = requestIap(true, "premium", false);
    // Signing out needs a connected Play services client, which this host has not: only the
    // item is checked here.
    Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
    assertNotNull(toolbar.getMenu().findItem(R.id.change_account_item));

    activity.findViewById(R.id.return_button).performClick();
    // The return button answers "nothing to do" and finishes the activity without buying.
    assertEquals("[iap false nothing to do ]", answers.toString());
    assertTrue(activity.isFinishing());
  }
}
