/* rennoroMagicFace: the native side of CameraHelperAPI, NV21 camera frames to RGBA. */
#include <jni.h>

/* Set by Initialize once the frame size is known, cleared by Release. */
static int prepared = 0;

static unsigned char clamp(int v)
{
    return (unsigned char)(v < 0 ? 0 : (v > 255 ? 255 : v));
}

JNIEXPORT void JNICALL Java_com_rennoro_videocapture_CameraHelperAPI_Initialize(JNIEnv *env, jclass cls, jint width, jint height)
{
    prepared = width > 0 && height > 0;
}

JNIEXPORT void JNICALL Java_com_rennoro_videocapture_CameraHelperAPI_Release(JNIEnv *env, jclass cls)
{
    prepared = 0;
}

/* NV21: width*height Y bytes, then a V and a U byte for each 2x2 block. BT.601 video range,
 * coefficients scaled by 256. Writes nothing when no size is prepared or a buffer is too small. */
JNIEXPORT void JNICALL Java_com_rennoro_videocapture_CameraHelperAPI_ConvertYUVtoRGBA(JNIEnv *env, jclass cls,
        jbyteArray input, jobject output, jint width, jint height)
{
    unsigned char *rgba = (*env)->GetDirectBufferAddress(env, output);
    if (!prepared || rgba == NULL || width <= 0 || height <= 0
            || (*env)->GetDirectBufferCapacity(env, output) < (jlong)width * height * 4
            || (*env)->GetArrayLength(env, input) < width * height + (height + 1) / 2 * width)
        return;

    jbyte *nv21 = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    if (nv21 == NULL)
        return;
    const unsigned char *y_plane = (const unsigned char *)nv21;
    const unsigned char *vu_plane = y_plane + width * height;
    for (int y = 0; y < height; y++) {
        const unsigned char *vu_row = vu_plane + (y / 2) * width;
        for (int x = 0; x < width; x++) {
            int c = 298 * (y_plane[y * width + x] - 16);
            int v = vu_row[x & ~1] - 128;
            int u = vu_row[(x & ~1) + 1] - 128;
            *rgba++ = clamp((c + 409 * v + 128) >> 8);
            *rgba++ = clamp((c - 100 * u - 208 * v + 128) >> 8);
            *rgba++ = clamp((c + 516 * u + 128) >> 8);
            *rgba++ = 255;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, input, nv21, JNI_ABORT);
}
