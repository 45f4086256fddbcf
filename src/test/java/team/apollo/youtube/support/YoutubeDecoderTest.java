/*
 * Checks that YoutubeDecoder turns a link into a stream URL served by the local video site, using
 * VideoURLDecoderTest's proxy setup on the stubs/videos folder. A Unity player activity is started
 * first. Each of five link forms must resolve to the same stream: watch and short links, and
 * attribution links with the id at different query positions or inside a video_ids list. The
 * content served at that URL is then read back.
 */
package team.apollo.youtube.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VideoSiteServer;

@RunWith(RobolectricTestRunner.class)
public class YoutubeDecoderTest {
  private static VideoSiteServer server;

  @BeforeClass
  public static void startVideoSite() throws Exception {
    // The folder is served in place rather than copied, since nothing here changes it.
    server = VideoURLDecoderTest.proxyTo(new File("stubs/videos"));
  }

  @AfterClass
  public static void stopVideoSite() {
    server.stop();
  }

  @Test
  public void decodesTheThreeLinkFormsToTheChosenStream() throws Exception {
    Robolectric.setupActivity(UnityPlayerActivity.class);
    String[] links = {
        "https://www.youtube.com/watch?v=pano360demo&t=10",
        "https://youtu.be/pano360demo",
        "https://www.youtube.com/attribution_link?a=xyz&u=%2Fwatch%3Fv%3Dpano360demo%26feature%3Dshare",
        "https://www.youtube.com/attribution_link?a=xyz&u=%2Fwatch%3Ffeature%3Dshare%26v%3Dpano360demo",
        "https://www.youtube.com/attribution_link?a=xyz&u=%2Fwatch_videos%3Ffeature%3Dshare%26video_ids%3Dpano360demo%2Cother"};
    for (String link : links) {
      // 240p (36) is asked for; the sample has 17, 18 and 22, so the fallback picks 18.
      String url = new YoutubeDecoder(link).Decode();
      // The link is the assertion message, so a failure names the link form that broke.
      assertEquals(link, "http://localhost:" + server.port() + "/videos/pano360demo/18.mp4", url);
      assertEquals("placeholder stream pano360demo/18.mp4\n", Util.fetchURLAsString(url));
    }
    // An id the site does not have decodes to null rather than throwing.
    assertNull(new YoutubeDecoder("https://youtu.be/noSuchVideo").Decode());
    // a link typed without its scheme has no host: no video is found
    assertNull(new YoutubeDecoder("youtu.be/pano360demo").Decode());
  }
}
