/*
 * Native colour killer of yo.skyeraser.cv.ColorKiller: marks pixels of the destination (mask)
 * bitmap that match colours or HSV seeds of the source (photo) bitmap. Pixels are read and
 * written as ARGB ints through Bitmap.getPixels / setPixels, the same on every machine.
 */
#include <jni.h>
#include <stdlib.h>

/* Hue in degrees, saturation as a fraction, value on the 0..255 scale. */
static float threshold_h = 70.0f;
static float threshold_s = 0.15f;
static float threshold_v = 70.0f;
/* Largest difference per ARGB channel for processColors. */
static int composite_threshold = 15;

typedef struct {
    int width;
    int height;
    jint *pixels;
} Pixels;

static int read_pixels(JNIEnv *env, jobject bitmap, Pixels *out) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    out->width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    out->height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jsize count = out->width * out->height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           array, 0, out->width, 0, 0, out->width, out->height);
    out->pixels = malloc(sizeof(jint) * (count > 0 ? count : 1));
    if (out->pixels == NULL || (*env)->ExceptionCheck(env)) {
        free(out->pixels);
        return 0;
    }
    (*env)->GetIntArrayRegion(env, array, 0, count, out->pixels);
    (*env)->DeleteLocalRef(env, array);
    return 1;
}

static void write_pixels(JNIEnv *env, jobject bitmap, Pixels *in) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jsize count = in->width * in->height;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array != NULL) {
        (*env)->SetIntArrayRegion(env, array, 0, count, in->pixels);
        (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
                               array, 0, in->width, 0, 0, in->width, in->height);
        (*env)->DeleteLocalRef(env, array);
    }
}

static int channels_match(jint a, jint b) {
    int shift;
    for (shift = 0; shift < 32; shift += 8) {
        if (abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > composite_threshold) {
            return 0;
        }
    }
    return 1;
}

/* h in degrees 0..360, s 0..1, v 0..255. */
static void to_hsv(jint color, float hsv[3]) {
    int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    float delta = (float) (max - min);
    float h = 0.0f;
    if (delta > 0) {
        if (max == r) {
            h = 60.0f * ((g - b) / delta);
        } else if (max == g) {
            h = 60.0f * ((b - r) / delta + 2.0f);
        } else {
            h = 60.0f * ((r - g) / delta + 4.0f);
        }
        if (h < 0) {
            h += 360.0f;
        }
    }
    hsv[0] = h;
    hsv[1] = max == 0 ? 0.0f : delta / max;
    hsv[2] = (float) max;
}

static int hsv_match(const float a[3], const float b[3]) {
    float dh = a[0] > b[0] ? a[0] - b[0] : b[0] - a[0];
    if (dh > 180.0f) {
        dh = 360.0f - dh;
    }
    float ds = a[1] > b[1] ? a[1] - b[1] : b[1] - a[1];
    float dv = a[2] > b[2] ? a[2] - b[2] : b[2] - a[2];
    return dh <= threshold_h && ds <= threshold_s && dv <= threshold_v;
}

/* Sets to color every destination pixel whose source pixel matches one of the seed points. */
static void kill_hsv(JNIEnv *env, jobject source, jobject destination, const int *xs, const int *ys,
                     int count, jint color) {
    Pixels src, dst;
    if (!read_pixels(env, source, &src)) {
        return;
    }
    if (!read_pixels(env, destination, &dst)) {
        free(src.pixels);
        return;
    }
    float *seeds = malloc(sizeof(float) * 3 * (count > 0 ? count : 1));
    int seed_count = 0, i, j;
    for (i = 0; seeds != NULL && i < count; i++) {
        if (xs[i] >= 0 && xs[i] < src.width && ys[i] >= 0 && ys[i] < src.height) {
            to_hsv(src.pixels[ys[i] * src.width + xs[i]], seeds + 3 * seed_count++);
        }
    }
    for (i = 0; seed_count > 0 && i < src.width * src.height && i < dst.width * dst.height; i++) {
        float hsv[3];
        to_hsv(src.pixels[i], hsv);
        for (j = 0; j < seed_count; j++) {
            if (hsv_match(hsv, seeds + 3 * j)) {
                dst.pixels[i] = color;
                break;
            }
        }
    }
    write_pixels(env, destination, &dst);
    free(seeds);
    free(src.pixels);
    free(dst.pixels);
}

JNIEXPORT void JNICALL Java_yo_skyeraser_cv_ColorKiller_processHsv(JNIEnv *env, jobject thiz, jobject source,
        jobject destination, jint row, jint column, jint color) {
    int x = column, y = row;
    kill_hsv(env, source, destination, &x, &y, 1, color);
}

JNIEXPORT void JNICALL Java_yo_skyeraser_cv_ColorKiller_processHsvPoints(JNIEnv *env, jobject thiz, jobject source,
        jobject destination, jintArray xs, jintArray ys, jint color) {
    jsize count = (*env)->GetArrayLength(env, xs);
    jint *x = (*env)->GetIntArrayElements(env, xs, NULL);
    jint *y = (*env)->GetIntArrayElements(env, ys, NULL);
    if ((*env)->GetArrayLength(env, ys) < count) {
        count = (*env)->GetArrayLength(env, ys);
    }
    kill_hsv(env, source, destination, x, y, count, color);
    (*env)->ReleaseIntArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, ys, y, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_yo_skyeraser_cv_ColorKiller_processColors(JNIEnv *env, jobject thiz, jobject source,
        jobject destination, jintArray colors, jint color) {
    Pixels src, dst;
    jsize count = (*env)->GetArrayLength(env, colors);
    if (!read_pixels(env, source, &src)) {
        return;
    }
    if (!read_pixels(env, destination, &dst)) {
        free(src.pixels);
        return;
    }
    jint *kill = (*env)->GetIntArrayElements(env, colors, NULL);
    int i, j;
    for (i = 0; i < src.width * src.height && i < dst.width * dst.height; i++) {
        for (j = 0; j < count; j++) {
            if (channels_match(src.pixels[i], kill[j])) {
                dst.pixels[i] = color;
                break;
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, colors, kill, JNI_ABORT);
    write_pixels(env, destination, &dst);
    free(src.pixels);
    free(dst.pixels);
}

JNIEXPORT void JNICALL Java_yo_skyeraser_cv_ColorKiller_updateThresholdValues(JNIEnv *env, jobject thiz,
        jfloat h, jfloat s, jfloat v) {
    threshold_h = h;
    threshold_s = s;
    threshold_v = v;
}

JNIEXPORT void JNICALL Java_yo_skyeraser_cv_ColorKiller_updateCompositeThreshold(JNIEnv *env, jobject thiz,
        jint value) {
    composite_threshold = value;
}
