package gala360;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import team.apollo.youtube.support.YoutubeDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does what Android and Unity do when the app is opened. Robolectric creates the
 * application from the manifest; the launcher is started; the Unity player stand-in is started
 * from the intent the launcher sends; given -Dvideo=LINK, the link is decoded as Unity's scripts
 * do. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // The package must be signed before the launcher is created, because the launcher logs the
        // key hash as it starts.
        AndroidHost.signPackage();
        Gala360HiddenActivity launcher = Robolectric.setupActivity(Gala360HiddenActivity.class);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Gala360")) {
            if (item.msg.startsWith("KeyHash")) {
                // trim drops the newline that the Base64 key hash ends with.
                System.out.println("launcher logged " + item.msg.trim());
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started " + intent.getComponent().flattenToString()
                + (launcher.isFinishing() ? " and finished" : ""));
        // The player activity must be set up before currentActivity is read below.
        Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup();
        System.out.println("Unity player's current activity: " + UnityPlayer.currentActivity);
        System.out.println("app files: " + Gala360Application.getAppFilesDir());
        System.out.println("app cache: " + Gala360Application.getAppCacheDir());
        System.out.println("external cache: " + Gala360Application.getExtCacheDir());
        // When no -Dvideo property is given, decoding is skipped.
        String link = System.getProperty("video");
        if (link != null) {
            System.out.println("decoded " + link + " to " + new YoutubeDecoder(link).Decode());
        }
    }
}
