/*
 * Tests the static helpers of ResolutionAndResource under Robolectric. They pick a supported
 * stream tag when the requested one is missing, convert between quality names and numeric tags in
 * both directions, map tags to container formats and build an entry for a local file. One test
 * changes the device model through ShadowBuild, which changes the 1080p lookup. That call
 * therefore comes after the assertions that expect the default model.
 */
package com.calvalin.utils.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvalin.utils.support.ResolutionAndResource.FallbackType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ResolutionAndResourceTest {

  /**
   * Keeps insertion order, so cases where several supported tags could be chosen give a
   * predictable result.
   */
  private static Set<String> ids(String... ids) {
    return new LinkedHashSet<String>(Arrays.asList(ids));
  }

  @Test
  public void fallbackWalksTheKnownTagsFromTheRequestedOne() {
    // A requested tag that is in the supported set comes back unchanged.
    assertEquals("36", ResolutionAndResource.getSupportedFallbackId(36, FallbackType.NEXT_LOWEST_RESOLUTION, ids("17", "36", "22")));
    // NEXT_LOWEST walks up the known tags, NEXT_HIGHEST walks down them.
    assertEquals("18", ResolutionAndResource.getSupportedFallbackId(36, FallbackType.NEXT_LOWEST_RESOLUTION, ids("17", "18", "22")));
    // Tag 36 is requested with only 17, 18 and 22 supported: the lowest-direction walk reaches 18
    // and the highest-direction walk reaches 17.
    assertEquals("17", ResolutionAndResource.getSupportedFallbackId(36, FallbackType.NEXT_HIGHEST_RESOLUTION, ids("17", "18", "22")));
    // A tag it does not know starts from the top or the bottom of the list.
    assertEquals("22", ResolutionAndResource.getSupportedFallbackId(99, FallbackType.NEXT_HIGHEST_RESOLUTION, ids("17", "18", "22")));
    // The set starts with 22, yet the answer is 17, so the choice follows the known tag list and
    // not the first element of the set.
    assertEquals("17", ResolutionAndResource.getSupportedFallbackId(99, FallbackType.NEXT_LOWEST_RESOLUTION, ids("22", "17", "18")));
    // No known tag supported: the first supported one.
    assertEquals("160", ResolutionAndResource.getSupportedFallbackId(22, FallbackType.NEXT_LOWEST_RESOLUTION, ids("160", "133")));
  }

  @Test
  public void qualityNamesAndTagsBothWays() {
    assertEquals("144p", ResolutionAndResource.translateNumberToVideoQuality(17));
    assertEquals("240p", ResolutionAndResource.translateNumberToVideoQuality(5));
    assertEquals("360p", ResolutionAndResource.translateNumberToVideoQuality(43));
    assertEquals("720p", ResolutionAndResource.translateNumberToVideoQuality(22));
    assertEquals("1080p", ResolutionAndResource.translateNumberToVideoQuality(248));
    // Tag 160 has no quality name, so the lookup answers null rather than a string.
    assertNull(ResolutionAndResource.translateNumberToVideoQuality(160));

    assertEquals(17, ResolutionAndResource.translateVideoQualityToNumber("144p"));
    assertEquals(36, ResolutionAndResource.translateVideoQualityToNumber("240p"));
    assertEquals(18, ResolutionAndResource.translateVideoQualityToNumber("360p"));
    assertEquals(137, ResolutionAndResource.translateVideoQualityToNumber("1080p"));
    // "4k" maps to 22, the same tag that 720p maps to.
    assertEquals(22, ResolutionAndResource.translateVideoQualityToNumber("4k"));
    // From here to the end of this test the reported model is changed, and the same name "1080p"
    // now maps to 248 instead of 137.
    ShadowBuild.setModel("KFTHWI");
    assertEquals(248, ResolutionAndResource.translateVideoQualityToNumber("1080p"));
  }

  @Test
  public void formatsPreferredTagsAndLocalMedia() {
    assertEquals("3gp", ResolutionAndResource.getVideoFormat(36));
    assertEquals("flv", ResolutionAndResource.getVideoFormat(5));
    assertEquals("webm", ResolutionAndResource.getVideoFormat(248));
    assertEquals("mp4", ResolutionAndResource.getVideoFormat(22));
    // Tag 18 counts as preferred and 137 does not.
    assertTrue(ResolutionAndResource.isPreferedResolution(18));
    assertFalse(ResolutionAndResource.isPreferedResolution(137));
    // A local path gives an entry with quality 22, the path itself as url and no separate audio
    // url.
    ResolutionAndResource local = ResolutionAndResource.getLocalRR("/sdcard/pano.mp4");
    assertEquals(22, local.quality);
    assertEquals("/sdcard/pano.mp4", local.url);
    assertNull(local.audioUrl);
  }
}
