package stubs;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in screen (Google's servers are not here): the result Intent that a
 * sign-in hands back to onActivityResult, for a given account or for a failure.
 */
public class GoogleSignInResults {

    public static Intent forAccount(String id, String email, String name, String idToken) throws JSONException {
        JSONObject account = new JSONObject()
                .put("id", id)
                .put("email", email)
                .put("displayName", name)
                .put("tokenId", idToken)
                .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                .put("obfuscatedIdentifier", Integer.toHexString(id.hashCode()))
                .put("grantedScopes", new JSONArray().put("openid").put("profile").put("email"));
        return new Intent()
                .putExtra("googleSignInAccount", GoogleSignInAccount.zaa(account.toString()))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    public static Intent failure(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }
}
