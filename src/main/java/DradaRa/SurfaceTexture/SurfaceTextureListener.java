/*
 * Forwards each frame-available callback from a SurfaceTexture straight to a native method,
 * passing along the same SurfaceTexture it was given.
 */
package DradaRa.SurfaceTexture;

import android.graphics.SurfaceTexture;

public class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener {
		public SurfaceTextureListener() {}

        public void onFrameAvailable(android.graphics.SurfaceTexture surfTexture) {
			nativeOnFrameAvailable(surfTexture);
        }
        native void nativeOnFrameAvailable(android.graphics.SurfaceTexture surfTexture);
}
