/*
 * Exercises the application class and the launcher activity under Robolectric. The first test
 * checks several things: the manifest creates Gala360Application, the preference helpers read and
 * write the SharedPreferences file PREFS_NAME, every folder getter returns an absolute path, and
 * each Flurry wrapper overload returns normally. The second test signs the package before the
 * launcher is created. It then checks the logged key hash, the intent the launcher sends to the
 * Unity player and that the launcher finishes itself. Last, it checks that starting the player
 * from that intent sets UnityPlayer.currentActivity.
 */
package gala360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Gala360ApplicationTest {

    @Test
    public void appStartGivesPreferencesFoldersAndAnalytics() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Gala360Application);
        // A key never written reads as an empty string, not null.
        assertEquals("", Gala360Application.getPreferenceString("unset"));
        Gala360Application.setPreferenceString("quality", "720p");
        assertEquals("720p", Gala360Application.getPreferenceString("quality"));
        // Reads the file directly to show the helper writes through to PREFS_NAME; mode 0 is
        // MODE_PRIVATE.
        assertEquals("720p", RuntimeEnvironment.getApplication()
                .getSharedPreferences(Gala360Application.PREFS_NAME, 0).getString("quality", null));

        for (String dir : new String[]{Gala360Application.getAppFilesDir(), Gala360Application.getAppCacheDir(),
                Gala360Application.getExtCacheDir(), Gala360Application.getExtDCIMDir(),
                Gala360Application.getExtPicturesDir()}) {
            assertTrue(dir, new File(dir).isAbsolute());
        }
        // Only the last path segment is checked, not the parent directory.
        assertTrue(Gala360Application.getExtDCIMDir().endsWith("DCIM"));
        assertTrue(Gala360Application.getExtPicturesDir().endsWith("Pictures"));

        HashMap<String, String> params = new HashMap<>();
        params.put("video", "sample");
        // Nothing about the sent events is asserted; these calls only have to return without
        // throwing.
        Gala360Application.FlurryLogEvent("open");
        Gala360Application.FlurryLogEvent("play", params);
        Gala360Application.FlurryLogEvent("watch", params, true);
        Gala360Application.FlurryEndTimedEvent("watch");
    }

    @Test
    public void launcherLogsKeyHashStartsUnityPlayerAndFinishes() throws Exception {
        // Must come before the launcher is set up, since the launcher logs its hash while
        // starting.
        byte[] certificate = AndroidHost.signPackage();
        Gala360HiddenActivity launcher = Robolectric.setupActivity(Gala360HiddenActivity.class);

        // The expected hash is the SHA digest of the certificate bytes in Base64 with DEFAULT
        // flags, which end in a newline, so an exact match needs the logged text to keep that
        // newline.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.DEFAULT);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Gala360")) {
            // Any one matching entry among the tag's logs is enough.
            logged |= item.msg.equals("KeyHash: " + hash);
        }
        assertTrue(logged);

        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName(AndroidHost.PACKAGE, "com.unity3d.player.UnityPlayerActivity"), intent.getComponent());
        assertTrue(launcher.isFinishing());

        // Building the player from the launcher's own intent is the same hand-off Android would
        // make.
        UnityPlayerActivity player = Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get();
        assertNotNull(player);
        assertEquals(player, UnityPlayer.currentActivity);
    }
}
