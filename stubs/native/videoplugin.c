/*
 * Stand-in for the native video plugin that Unity loads (not rebuilt here): it takes the frames
 * that DradaRa.SurfaceTexture.SurfaceTextureListener hands on, counts them and prints the count.
 */
#include <jni.h>
#include <stdio.h>

static long frames;

JNIEXPORT void JNICALL Java_DradaRa_SurfaceTexture_SurfaceTextureListener_nativeOnFrameAvailable(JNIEnv *env, jobject self, jobject surfTexture) {
    fprintf(stderr, "video plugin: frame %ld available\n", ++frames);
}
