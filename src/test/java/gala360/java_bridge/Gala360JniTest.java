package gala360.java_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * This test runs on the plain JVM with no Robolectric runner, and image files are read and written
 * through ImageIO.
 */
public class Gala360JniTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Gala360Jni jni = new Gala360Jni();

  /**
   * The plain image is gray all over. The other is black with two orange ovals side by side, which
   * leaves dark corners.
   */
  private String image(String name, int w, int h, boolean darkCorners) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(darkCorners ? Color.BLACK : Color.GRAY);
    g.fillRect(0, 0, w, h);
    if (darkCorners) {
      g.setColor(Color.ORANGE);
      g.fillOval(0, 0, w / 2, h);
      g.fillOval(w / 2, 0, w / 2, h);
    }
    g.dispose();
    File file = tmp.newFile(name);
    ImageIO.write(img, "png", file);
    return file.getPath();
  }

  private static int[] size(String path) throws Exception {
    BufferedImage img = ImageIO.read(new File(path));
    return new int[]{img.getWidth(), img.getHeight()};
  }

  @Test
  public void detectsPanoTypes() throws Exception {
    // A 2:1 gray image gives type 1, a 2:1 image with dark corners gives 2, and a 3:2 image gives
    // 0.
    String pano = image("pano.png", 400, 200, false);
    String cc = image("cc.png", 400, 200, true);
    String flat = image("flat.png", 300, 200, false);
    assertEquals(1, jni.detectPanoTypeFromPath(pano));
    assertEquals(2, jni.detectPanoTypeFromPath(cc));
    assertEquals(0, jni.detectPanoTypeFromPath(flat));
    assertTrue(jni.isCcPano(cc));
    assertFalse(jni.isCcPano(pano));
    assertTrue(jni.moduleVersion().contains("stand-in"));
  }

  @Test
  public void writesThumbnailsStripesCoversAndCubemaps() throws Exception {
    String pano = image("pano.png", 400, 200, false);
    String portrait = image("portrait.png", 100, 300, false);
    // Every call below overwrites this one file, so each size check reads the output just written.
    String out = tmp.getRoot() + "/out.jpg";
    assertTrue(jni.generateJpegThumbnailToPath(pano, 120, out));
    // A width of 120 on a 400x200 source keeps the 2:1 ratio, so the height is 60.
    assertEquals("[120, 60]", java.util.Arrays.toString(size(out)));
    assertTrue(jni.generateCcThumb(portrait, 120, out));
    // The 100x300 portrait is bounded by its height: 120 high and 40 wide.
    assertEquals("[40, 120]", java.util.Arrays.toString(size(out)));
    assertTrue(jni.generatePanoStripe(pano, 50, out));
    // A stripe height of 50 on a 2:1 source gives a width of 100.
    assertEquals("[100, 50]", java.util.Arrays.toString(size(out)));
    assertTrue(jni.generatePanoCover(pano, 200, out, 0.25f));
    // 200 wide times 0.25 gives a height of 50.
    assertEquals("[200, 50]", java.util.Arrays.toString(size(out)));
    assertTrue(jni.equiPanoToCubemap(pano, out));
    // The output is 600x100: six 100-pixel faces in one row.
    assertEquals("[600, 100]", java.util.Arrays.toString(size(out)));
    assertEquals(0, jni.processCcFromPath(pano, out, 0, false));
    // The call answers 0 and keeps the 400x200 size.
    assertEquals("[400, 200]", java.util.Arrays.toString(size(out)));
  }

  @Test
  public void missingInputAnswersFalseOrMinusOne() {
    String missing = tmp.getRoot() + "/missing.jpg";
    String out = tmp.getRoot() + "/out.jpg";
    assertFalse(jni.generatePanoThumbnailAuto(missing, 100, out));
    assertFalse(jni.equiPanoToCubemap(missing, out));
    assertFalse(jni.isCcPano(missing));
    assertEquals(-1, jni.detectPanoTypeFromPath(missing));
    assertEquals(-1, jni.processCcFromPath(missing, out, 0, false));
    // None of the failing calls leaves an output file behind.
    assertFalse(new File(out).exists());
  }
}
