/*
 * Native light-EQ core of com.selvilio.lce.NdkUtil: the local contrast tonemap and the colour LUT
 * that LutFilter's shader combines. Bitmaps are reached only through android.graphics.Bitmap's
 * Java methods, so the same code runs on a device and on the JVM.
 */
#include <jni.h>
#include <stdlib.h>

/* Clears a pending Java exception; returns 1 when there was one. */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* Rounds to the nearest of 0-255. */
static unsigned char clamp_round(float f) {
    if (f <= 0) return 0;
    if (f >= 255) return 255;
    return (unsigned char) (f + 0.5f);
}

/* Mean of each of n values, spaced by stride, over a window of radius r clipped at the ends. */
static void box_mean(const float *src, float *dst, int n, int stride, int r) {
    double sum = 0;
    int lo = 0, hi = -1;
    for (int i = 0; i < n; i++) {
        while (hi < n - 1 && hi < i + r) sum += src[++hi * stride];
        while (lo < i - r) sum -= src[lo++ * stride];
        dst[i * stride] = (float) (sum / (hi - lo + 1));
    }
}

/* A new ARGB_8888 bitmap whose pixel i is (v[i], v[i], v[i], v[i]), or NULL. */
static jobject grey_bitmap(JNIEnv *env, jint width, jint height, const unsigned char *v) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (failed(env)) return NULL;
    jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888",
                                             "Landroid/graphics/Bitmap$Config;");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    if (failed(env)) return NULL;
    jobject config = (*env)->GetStaticObjectField(env, configClass, argb);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, width, height, config);
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (failed(env) || bitmap == NULL || pixels == NULL) return NULL;

    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (p == NULL) return NULL;
    for (jint i = 0; i < width * height; i++) {
        p[i] = (jint) (v[i] * 0x01010101u);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
    return failed(env) ? NULL : bitmap;
}

/*
 * Tonemap: each pixel is the mean luminance of the input over a square window centred on it, of
 * radius max(1, max(width, height) / 16), clipped at the borders.
 */
JNIEXPORT jobject JNICALL
Java_com_selvilio_lce_NdkUtil_getLceBitmap(JNIEnv *env, jclass clazz, jobject input) {
    if (input == NULL) return NULL;
    jclass bitmapClass = (*env)->GetObjectClass(env, input);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    if (failed(env)) return NULL;
    jint width = (*env)->CallIntMethod(env, input, getWidth);
    jint height = (*env)->CallIntMethod(env, input, getHeight);
    if (failed(env) || width <= 0 || height <= 0) return NULL;
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    if (failed(env) || pixels == NULL) return NULL;
    (*env)->CallVoidMethod(env, input, getPixels, pixels, 0, width, 0, 0, width, height);
    if (failed(env)) return NULL;

    jobject result = NULL;
    size_t n = (size_t) width * height;
    float *lum = malloc(n * sizeof(float));
    float *rows = malloc(n * sizeof(float));
    unsigned char *v = malloc(n);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (lum != NULL && rows != NULL && v != NULL && p != NULL) {
        for (size_t i = 0; i < n; i++) {
            lum[i] = 0.299f * ((p[i] >> 16) & 255) + 0.587f * ((p[i] >> 8) & 255) + 0.114f * (p[i] & 255);
        }
        int r = (width > height ? width : height) / 16;
        if (r < 1) r = 1;
        for (jint y = 0; y < height; y++) box_mean(lum + (size_t) y * width, rows + (size_t) y * width, width, 1, r);
        for (jint x = 0; x < width; x++) box_mean(rows + x, lum + x, height, width, r);
        for (size_t i = 0; i < n; i++) v[i] = clamp_round(lum[i]);
        result = grey_bitmap(env, width, height, v);
    }
    if (p != NULL) (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    free(lum);
    free(rows);
    free(v);
    return result;
}

/*
 * LUT: pixel (x, y) is x + value * (x - y), x a channel value and y the tonemap value. 0 is the
 * identity; 1 doubles each pixel's difference from its local light level.
 */
JNIEXPORT jobject JNICALL
Java_com_selvilio_lce_NdkUtil_getLutBitmap(JNIEnv *env, jclass clazz, jfloat value) {
    unsigned char *v = malloc(256 * 256);
    if (v == NULL) return NULL;
    for (int y = 0; y < 256; y++) {
        for (int x = 0; x < 256; x++) {
            v[y * 256 + x] = clamp_round(x + value * (x - y));
        }
    }
    jobject result = grey_bitmap(env, 256, 256, v);
    free(v);
    return result;
}
