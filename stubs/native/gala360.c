/*
 * Stand-in for the product's native "gala360" library (its pano image processing is not rebuilt
 * here): plain image work with Debian's stb (stb_image, stb_image_resize, stb_image_write) for
 * gala360.java_bridge.Gala360Jni. A call on an input it can't read answers false, or -1.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <stb_image.h>
#include <stb_image_resize.h>
#include <stb_image_write.h>

#define CHANNELS 3

typedef struct { int w, h; unsigned char *px; } image;

static int load(JNIEnv *env, jstring path, image *img) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int n;
    img->px = p ? stbi_load(p, &img->w, &img->h, &n, CHANNELS) : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return img->px != NULL;
}

static jboolean save(JNIEnv *env, jstring path, int w, int h, const unsigned char *px) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = p && stbi_write_jpg(p, w, h, CHANNELS, px, 90);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Scales the loaded image to w x h (a side of 0 keeps the aspect ratio), writes it to dst and
 * frees the image. */
static jboolean scaled(JNIEnv *env, image *img, int w, int h, jstring dst) {
    if (w <= 0) w = (int) lround((double) img->w * h / img->h);
    if (h <= 0) h = (int) lround((double) img->h * w / img->w);
    if (w < 1) w = 1;
    if (h < 1) h = 1;
    unsigned char *out = malloc((size_t) w * h * CHANNELS);
    jboolean ok = out && stbir_resize_uint8(img->px, img->w, img->h, 0, out, w, h, 0, CHANNELS)
            && save(env, dst, w, h, out);
    free(out);
    stbi_image_free(img->px);
    return ok;
}

static jboolean thumbnail(JNIEnv *env, jstring src, int maxEdge, jstring dst) {
    image img;
    if (maxEdge <= 0 || !load(env, src, &img)) return JNI_FALSE;
    return img.w >= img.h ? scaled(env, &img, maxEdge, 0, dst) : scaled(env, &img, 0, maxEdge, dst);
}

static int dark_corners(const image *img) {
    int s = img->h / 20 > 0 ? img->h / 20 : 1, corner, x, y;
    for (corner = 0; corner < 4; corner++) {
        int x0 = corner & 1 ? img->w - s : 0, y0 = corner & 2 ? img->h - s : 0;
        long sum = 0;
        for (y = y0; y < y0 + s; y++)
            for (x = x0; x < x0 + s; x++) {
                const unsigned char *p = img->px + ((size_t) y * img->w + x) * CHANNELS;
                sum += (p[0] + p[1] + p[2]) / 3;
            }
        if (sum / ((long) s * s) > 24) return 0;
    }
    return 1;
}

/* 2 for a CC pano (2:1 with two lens circles, so dark corners), 1 for another 2:1 image, 0 else. */
static int pano_type(JNIEnv *env, jstring path) {
    image img;
    if (!load(env, path, &img)) return -1;
    int type = 0;
    if (img.w == 2 * img.h) type = dark_corners(&img) ? 2 : 1;
    stbi_image_free(img.px);
    return type;
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_isCcPano(JNIEnv *env, jobject self, jstring path) {
    return pano_type(env, path) == 2 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_gala360_java_1bridge_Gala360Jni_detectPanoTypeFromPath(JNIEnv *env, jobject self, jstring path) {
    return pano_type(env, path);
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_generateJpegThumbnailToPath(JNIEnv *env, jobject self, jstring inputPath, jint maxEdge, jstring outputPath) {
    return thumbnail(env, inputPath, maxEdge, outputPath);
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_generatePanoThumbnailAuto(JNIEnv *env, jobject self, jstring src, jint maxEdge, jstring dst) {
    return thumbnail(env, src, maxEdge, dst);
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_generateCcThumb(JNIEnv *env, jobject self, jstring src, jint maxEdge, jstring dst) {
    return thumbnail(env, src, maxEdge, dst);
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_generatePanoStripe(JNIEnv *env, jobject self, jstring src, jint stripe_h, jstring dst) {
    image img;
    if (stripe_h <= 0 || !load(env, src, &img)) return JNI_FALSE;
    return scaled(env, &img, 0, stripe_h, dst);
}

JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_generatePanoCover(JNIEnv *env, jobject self, jstring src, jint target_w, jstring dst, jfloat cap_ratio) {
    image img;
    if (target_w <= 0 || cap_ratio < 0 || cap_ratio >= 0.5f || !load(env, src, &img)) return JNI_FALSE;
    int h = (int) lround((double) img.h * target_w / img.w), cap = (int) (h * cap_ratio);
    if (h < 1) h = 1;
    if (h - 2 * cap < 1) cap = (h - 1) / 2;
    unsigned char *out = malloc((size_t) target_w * h * CHANNELS);
    jboolean ok = out && stbir_resize_uint8(img.px, img.w, img.h, 0, out, target_w, h, 0, CHANNELS)
            && save(env, dst, target_w, h - 2 * cap, out + (size_t) cap * target_w * CHANNELS);
    free(out);
    stbi_image_free(img.px);
    return ok;
}

/* The six cube faces (+x, -x, +y, -y, +z, -z) side by side, each a quarter of the width square. */
JNIEXPORT jboolean JNICALL Java_gala360_java_1bridge_Gala360Jni_equiPanoToCubemap(JNIEnv *env, jobject self, jstring equi_path, jstring cube_path) {
    image img;
    if (!load(env, equi_path, &img)) return JNI_FALSE;
    int n = img.w / 4 > 0 ? img.w / 4 : 1, face, i, j;
    unsigned char *out = malloc((size_t) 6 * n * n * CHANNELS);
    for (face = 0; out && face < 6; face++)
        for (j = 0; j < n; j++)
            for (i = 0; i < n; i++) {
                double a = 2.0 * (i + 0.5) / n - 1, b = 1 - 2.0 * (j + 0.5) / n, x, y, z;
                switch (face) {
                    case 0: x = 1; y = b; z = -a; break;
                    case 1: x = -1; y = b; z = a; break;
                    case 2: x = a; y = 1; z = -b; break;
                    case 3: x = a; y = -1; z = b; break;
                    case 4: x = a; y = b; z = 1; break;
                    default: x = -a; y = b; z = -1; break;
                }
                double lon = atan2(x, z), lat = atan2(y, sqrt(x * x + z * z));
                int u = (int) ((lon / (2 * M_PI) + 0.5) * img.w), v = (int) ((0.5 - lat / M_PI) * img.h);
                if (u >= img.w) u = img.w - 1;
                if (v >= img.h) v = img.h - 1;
                const unsigned char *p = img.px + ((size_t) v * img.w + u) * CHANNELS;
                unsigned char *q = out + ((size_t) j * 6 * n + face * n + i) * CHANNELS;
                q[0] = p[0]; q[1] = p[1]; q[2] = p[2];
            }
    jboolean ok = out && save(env, cube_path, 6 * n, n, out);
    free(out);
    stbi_image_free(img.px);
    return ok;
}

JNIEXPORT jint JNICALL Java_gala360_java_1bridge_Gala360Jni_processCcFromPath(JNIEnv *env, jobject self, jstring srcPath, jstring dstPath, jint outputType, jboolean dumpFrames) {
    image img;
    if (!load(env, srcPath, &img)) return -1;
    jboolean ok = save(env, dstPath, img.w, img.h, img.px);
    stbi_image_free(img.px);
    return ok ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_gala360_java_1bridge_Gala360Jni_moduleVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "gala360 stand-in 1.0 (stb)");
}
