/*
 * Tests VideoURLDecoder with the Lua-backed finder against a local video site, which this JVM
 * reaches through its http proxy properties. Class setup copies stubs/videos to a temp folder and
 * writes a parser script whose version is raised to 1.0.1 as parser-1.0.1.lua. The tests then
 * rename a video folder or break the local script to cause cache hits, error reports and a script
 * upgrade. The last two tests load the io_ext and re_ext Lua modules directly in a fresh LuaJ
 * global environment.
 */
package team.apollo.youtube.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

import stubs.VideoSiteServer;

public class VideoURLDecoderTest {
  private static File folder;
  private static VideoSiteServer server;
  private static String newScript;

  /** Starts the stand-in site on the folder and makes it this JVM's HTTP proxy. */
  static VideoSiteServer proxyTo(File folder) throws Exception {
    // Port 0 lets the server choose a free port; after the proxy properties are set, every plain
    // http request of this JVM, whatever its host, goes to that server.
    VideoSiteServer server = new VideoSiteServer(folder, 0);
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", String.valueOf(server.port()));
    return server;
  }

  @BeforeClass
  public static void startVideoSite() throws Exception {
    folder = Files.createTempDirectory("videos").toFile();
    FileUtils.copyDirectory(new File("stubs/videos"), folder);
    // The bundled parser.lua with only its quoted version string changed, so a later equality
    // check shows exactly which script was saved.
    newScript = IOUtils.toString(LuaBackendVideoURLFinder.class.getResourceAsStream("parser.lua"), "UTF-8")
        .replace("\"1.0.0\"", "\"1.0.1\"");
    FileUtils.writeStringToFile(new File(folder, "parser-1.0.1.lua"), newScript, "UTF-8");
    server = proxyTo(folder);
  }

  @AfterClass
  public static void stopVideoSite() throws Exception {
    server.stop();
    FileUtils.deleteDirectory(folder);
  }

  /**
   * Each decoder gets its own finder, and scriptFile is where the finder keeps its local copy of
   * the parser script.
   */
  private static VideoURLDecoder decoder(File scriptFile) {
    VideoURLDecoder decoder = new VideoURLDecoder();
    LuaBackendVideoURLFinder finder = new LuaBackendVideoURLFinder();
    finder.setScriptLocalFile(scriptFile);
    decoder.setVideoURLFinder(finder);
    return decoder;
  }

  /**
   * A TreeMap keyed by tag, so key sets print sorted, for example [18, 36]; a repeated tag keeps
   * its last url.
   */
  private static Map<String, String> byTag(List<VideoURL> urls) {
    Map<String, String> map = new TreeMap<String, String>();
    for (VideoURL url : urls) {
      map.put(url.resTag, url.url);
    }
    return map;
  }

  @Test
  public void decodesInTheBackgroundAndCachesTheResult() throws Exception {
    VideoURLDecoder decoder = decoder(null);
    final List<Object> answers = new ArrayList<Object>();
    // One count per video; the callbacks may arrive on other threads in either order, hence the
    // synchronized list and the contains checks.
    final CountDownLatch done = new CountDownLatch(2);
    VideoURLDecoderAware aware = new VideoURLDecoderAware() {
      public void videoURLDecoded(String vid, List<VideoURL> videoUrls, Exception error) {
        synchronized (answers) {
          // Records the sorted tags on success, or the error message on failure.
          answers.add(vid + ":" + (error == null ? byTag(videoUrls).keySet() : error.getMessage()));
        }
        done.countDown();
      }
    };
    decoder.decodeURLsForVideo("cityTour360", aware);
    decoder.decodeURLsForVideo("noSuchVideo", aware);
    assertTrue(done.await(20, TimeUnit.SECONDS));
    decoder.stop();
    assertTrue(answers.toString(), answers.contains("cityTour360:[18, 36]"));
    assertTrue(answers.toString(), answers.contains("noSuchVideo:reason=This video does not exist."));

    // within three minutes the same video is answered from the cache, even once the site lost it
    File video = new File(folder, "cityTour360");
    File moved = new File(folder, "moved");
    // Renaming removes the video from the site; finally puts it back so that other tests still
    // find it.
    assertTrue(video.renameTo(moved));
    try {
      assertEquals("http://localhost:" + server.port() + "/videos/cityTour360/36.3gp",
          byTag(decoder.decodeURLsForVideo("cityTour360")).get("36"));
    } finally {
      moved.renameTo(video);
    }
  }

  @Test
  public void brokenScriptIsReportedUpgradedSavedAndRetried() throws Exception {
    File scriptFile = File.createTempFile("lua_parser_cache", ".txt");
    // Text that is not Lua forces the broken-script path on the first decode.
    FileUtils.writeStringToFile(scriptFile, "this is not lua", "UTF-8");
    VideoURLDecoder decoder = decoder(scriptFile);
    // The server is shared across tests, so reports from earlier tests are cleared first.
    server.reports.clear();

    // Decoding still succeeds despite the broken local script, returning tags 17, 18 and 22.
    Map<String, String> urls = byTag(decoder.decodeURLsForVideo("pano360demo"));

    assertEquals("[17, 18, 22]", urls.keySet().toString());
    assertEquals(1, server.reports.size());
    String report = server.reports.get(0);
    // The report names the video, version 0.0.0 for the broken script, and the error text.
    assertTrue(report, report.startsWith("vid=pano360demo&ver=0.0.0&error=reason="));
    assertTrue(report, report.endsWith(VideoURLNotAvailableException.ERROR_MSG_SUFFIX));
    // The upgraded script has been saved over the broken file, and the finder now reports its
    // version.
    assertEquals(newScript, FileUtils.readFileToString(scriptFile, "UTF-8"));
    assertEquals("1.0.1", decoder.getVideoURLFinder().moduleVersion());
    scriptFile.delete();
  }

  @Test
  public void ioExtFetchesAPageOrGivesNil() {
    // The youtube.com host reaches the local site through the proxy; a page that exists comes back
    // as text, and a missing one as nil.
    Varargs result = JsePlatform.standardGlobals().load(
        "require 'io_ext'\n"
        + "return io_ext.fetch_url('http://www.youtube.com/get_video_info?video_id=cityTour360'),"
        + " io_ext.fetch_url('http://www.youtube.com/no-such-page')").invoke();
    assertTrue(result.tojstring(1), result.tojstring(1).startsWith("status=ok&video_id=cityTour360&"));
    assertTrue(result.arg(2).isnil());
  }

  @Test
  public void reExtSearchesMatchesAndEscapes() {
    // "\\\\w" in Java becomes \\w in the Lua source, which Lua reads as the regex \w.
    Varargs result = JsePlatform.standardGlobals().load(
        "require 're_ext'\n"
        + "local groups = re_ext.re_match_groups('itag=18', '(\\\\w+)=(\\\\d+)')\n"
        + "return re_ext.re_search_by_group('a=1&itag=22&b=2', 'itag=(\\\\d+)', 1),"
        + " groups[0], groups[1], groups[2], re_ext.re_match_groups('itag=18&x', 'itag=(\\\\d+)'),"
        + " re_ext.re_search_by_group('axb a.b', re_ext.re_escape('a.b'), 0),"
        // a group that takes no part in the match is nil
        + " re_ext.re_match_groups('itag=18', 'itag=(\\\\d+)(&x)?')[2],"
        + " re_ext.re_search_by_group('itag=18', 'itag=(\\\\d+)(&x)?', 2)").invoke();
    // re_search_by_group returns the given group of the first match found anywhere in the text.
    assertEquals("22", result.tojstring(1));
    // Index 0 of the groups is the whole match, and 1 and 2 are the captures.
    assertEquals("itag=18", result.tojstring(2));
    assertEquals("itag", result.tojstring(3));
    assertEquals("18", result.tojstring(4));
    // 'itag=18&x' gives nil, so re_match_groups needs the pattern to match the whole text.
    assertTrue(result.arg(5).isnil());
    // After re_escape the dot is literal, so "axb" is skipped and the match is "a.b".
    assertEquals("a.b", result.tojstring(6));
    assertTrue(result.arg(7).isnil());
    assertTrue(result.arg(8).isnil());
  }
}
