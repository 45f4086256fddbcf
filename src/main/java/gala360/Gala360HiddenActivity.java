/*
 * Acts as a short-lived launcher. On creation it logs a Base64 SHA digest of each signing
 * certificate of team.apollo.gala360unity. On start it opens that package's Unity player activity
 * and then finishes itself. Lookup failures are only printed, so the launch still runs.
 */
package gala360;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Gala360HiddenActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("Gala360", "hidden activity created.");

        try {
            // GET_SIGNATURES fills info.signatures, and each certificate's digest is logged on its
            // own line.
            PackageInfo info = getPackageManager().getPackageInfo("team.apollo.gala360unity", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("Gala360", "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    public void onStart() {
        super.onStart();

        Intent i= new Intent();
        i.setComponent(new ComponentName("team.apollo.gala360unity","com.unity3d.player.UnityPlayerActivity"));
        // If that component is not installed, startActivity throws ActivityNotFoundException,
        // which nothing here catches.
        startActivity(i);

        for(int idx = 0; idx < 3; ++idx) {
            Log.d("Gala360", "start unity3d player.");
        }

        finish();
    }
}
