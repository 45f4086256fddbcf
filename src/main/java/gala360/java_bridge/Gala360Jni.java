/*
 * Declares native entry points whose implementations live in the "gala360" native library, which
 * the static initializer loads once when the class is first initialized, so an instance's native
 * calls can resolve.
 */
package gala360.java_bridge;

public class Gala360Jni {
    public native boolean isCcPano(String path);
    public native int detectPanoTypeFromPath(String path);
    public native boolean generateJpegThumbnailToPath(String inputPath, int maxEdge, String outputPath);
    public native boolean generatePanoThumbnailAuto(String src_path, int maxEdge, String dst_path);
    public native boolean generatePanoStripe(String src_path, int stripe_h, String dst_path);
    public native boolean generatePanoCover(String src_path, int target_w, String dst_path, float cap_ratio);
    public native boolean equiPanoToCubemap(String equi_path, String cube_path);
    public native boolean generateCcThumb(String srcPath, int maxEdge, String dstPath);
    public native int processCcFromPath(String srcPath, String dstPath, int outputType, boolean dumpFrames);
    public native String moduleVersion();

    static {
        // Runs once at class initialization; if the library cannot be found, loading throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("gala360");
    }
}
