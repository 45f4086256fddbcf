package DradaRa.SurfaceTexture;

import android.graphics.SurfaceTexture;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureListenerTest {

  @Test
  public void framesReachTheVideoPlugin() {
    // Unity's player loads its native plug-ins, the video plugin among them.
    Robolectric.setupActivity(UnityPlayerActivity.class);
    // The listener must be set before the frame event is posted, or the event reaches nothing.
    SurfaceTexture texture = new SurfaceTexture(0);
    texture.setOnFrameAvailableListener(new SurfaceTextureListener());
    // What the native side of a SurfaceTexture does when a frame arrives.
    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
        ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
    // Frame callbacks are posted to the main looper, and idling runs them. The test has no
    // assertion, so it fails only if delivering the frame throws.
    ShadowLooper.idleMainLooper();
  }
}
