/* Stand-in for the native counting library (libcounting) behind com.evsaro.counting.CountingManager. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int count_n;                  /* regions found by the last doCount */
static int *res_x, *res_y, *res_r, *res_level;
static int grid_w, grid_h;           /* image size the results are in */
static int error_type;
static char error_text[512];

static void set_error(int type, const char *text, const char *arg)
{
    error_type = type;
    snprintf(error_text, sizeof error_text, "%s%s", text, arg ? arg : "");
}

/* Otsu's threshold: the grey level t that best splits the histogram into <= t and > t. */
static int otsu(const long *hist, long total)
{
    double sum = 0, sum_b = 0, best = -1;
    long w_b = 0;
    int t, best_t = 127;
    for (t = 0; t < 256; t++)
        sum += (double) t * hist[t];
    for (t = 0; t < 256; t++) {
        long w_f;
        double m_b, m_f, between;
        w_b += hist[t];
        if (w_b == 0)
            continue;
        w_f = total - w_b;
        if (w_f == 0)
            break;
        sum_b += (double) t * hist[t];
        m_b = sum_b / w_b;
        m_f = (sum - sum_b) / w_f;
        between = (double) w_b * w_f * (m_b - m_f) * (m_b - m_f);
        if (between > best) {
            best = between;
            best_t = t;
        }
    }
    return best_t;
}

/*
 * Counts the objects in an ARGB image. mask, when not null, is a 1024x1024 ARGB map stretched
 * over the whole image; a non-zero pixel there is an excluded area (the count screen saves its
 * shaded area as white, the rest as transparent). The ints are, as CountScreenFragment passes them:
 * memory limit in MiB (unused), and the min, optimal (unused) and max object diameter in pixels;
 * 0 or less means not given. The objects are the grey-level class (Otsu) that holds fewer of the
 * image's border pixels, so light ends on a dark ground and dark objects on a light ground both
 * count; a tie takes the light class.
 */
JNIEXPORT jint JNICALL Java_com_evsaro_counting_CountingManager_doCount(JNIEnv *env, jclass cls,
        jintArray pixels, jint height, jint width, jintArray mask, jstring configFile,
        jstring dataPath, jstring modelPath, jstring maskFile, jint memLimit, jint minSize,
        jint optimalSize, jint maxSize)
{
    const char *config;
    FILE *f;
    jint *argb, *mk;
    unsigned char *grey, *obj;
    int *stack, i, x, y, n = 0, cap = 64, thr;
    long hist[256] = {0}, total = 0, border_light = 0, border_dark = 0;
    long npix = (long) width * height;

    count_n = 0;
    grid_w = grid_h = 0;
    set_error(0, "", NULL);

    config = configFile ? (*env)->GetStringUTFChars(env, configFile, NULL) : NULL;
    f = config ? fopen(config, "rb") : NULL;
    if (f == NULL) {
        set_error(1, "Configuration file not found: ", config ? config : "(none)");
        if (config)
            (*env)->ReleaseStringUTFChars(env, configFile, config);
        return -1;
    }
    fclose(f);
    (*env)->ReleaseStringUTFChars(env, configFile, config);

    grey = malloc(npix);
    obj = calloc(npix, 1);
    stack = malloc(npix * sizeof(int));
    argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    mk = mask ? (*env)->GetIntArrayElements(env, mask, NULL) : NULL;

    /* Grey levels; excluded pixels are marked 2 in obj and left out of the histogram. */
    for (y = 0; y < height; y++)
        for (x = 0; x < width; x++) {
            i = y * width + x;
            unsigned int p = (unsigned int) argb[i];
            grey[i] = (unsigned char) ((((p >> 16) & 255) * 299 + ((p >> 8) & 255) * 587 + (p & 255) * 114) / 1000);
            if (mk && mk[(int) ((long) y * 1024 / height) * 1024 + (int) ((long) x * 1024 / width)] != 0) {
                obj[i] = 2;
                continue;
            }
            hist[grey[i]]++;
            total++;
        }
    thr = otsu(hist, total);

    for (y = 0; y < height; y++)
        for (x = 0; x < width; x++) {
            i = y * width + x;
            if (obj[i] == 2 || (y > 0 && y < height - 1 && x > 0 && x < width - 1))
                continue;
            if (grey[i] > thr)
                border_light++;
            else
                border_dark++;
        }
    for (i = 0; i < npix; i++)
        if (obj[i] != 2)
            obj[i] = (border_light <= border_dark) == (grey[i] > thr);

    free(res_x); free(res_y); free(res_r); free(res_level);
    res_x = malloc(cap * sizeof(int)); res_y = malloc(cap * sizeof(int));
    res_r = malloc(cap * sizeof(int)); res_level = malloc(cap * sizeof(int));

    /* 4-connected regions of object pixels; a visited pixel is set to 3. */
    for (i = 0; i < npix; i++) {
        long area = 0, sx = 0, sy = 0;
        int top = 0, minx = width, maxx = 0, miny = height, maxy = 0, r, span, level;
        double diameter, fill;
        if (obj[i] != 1)
            continue;
        obj[i] = 3;
        stack[top++] = i;
        while (top > 0) {
            int p = stack[--top], px = p % width, py = p / width;
            area++; sx += px; sy += py;
            if (px < minx) minx = px;
            if (px > maxx) maxx = px;
            if (py < miny) miny = py;
            if (py > maxy) maxy = py;
            if (px > 0 && obj[p - 1] == 1) { obj[p - 1] = 3; stack[top++] = p - 1; }
            if (px < width - 1 && obj[p + 1] == 1) { obj[p + 1] = 3; stack[top++] = p + 1; }
            if (py > 0 && obj[p - width] == 1) { obj[p - width] = 3; stack[top++] = p - width; }
            if (py < height - 1 && obj[p + width] == 1) { obj[p + width] = 3; stack[top++] = p + width; }
        }
        diameter = 2.0 * sqrt(area / M_PI);
        if ((minSize > 0 && diameter < minSize) || (maxSize > 0 && diameter > maxSize))
            continue;
        if (n == cap) {
            cap *= 2;
            res_x = realloc(res_x, cap * sizeof(int)); res_y = realloc(res_y, cap * sizeof(int));
            res_r = realloc(res_r, cap * sizeof(int)); res_level = realloc(res_level, cap * sizeof(int));
        }
        /* Level 0..3: how much of the circle around its longer side the region fills (a round
         * filled region is 3), so the least round regions are the first the refine buttons hide. */
        span = (maxx - minx > maxy - miny ? maxx - minx : maxy - miny) + 1;
        fill = area / (M_PI * span * span / 4.0);
        level = (int) (fill * 4);
        r = (int) (diameter / 2 + 0.5);
        res_x[n] = (int) ((double) sx / area + 0.5);
        res_y[n] = (int) ((double) sy / area + 0.5);
        res_r[n] = r;
        res_level[n] = level > 3 ? 3 : level;
        n++;
    }

    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    if (mk)
        (*env)->ReleaseIntArrayElements(env, mask, mk, JNI_ABORT);
    free(grey); free(obj); free(stack);
    count_n = n;
    grid_w = width;
    grid_h = height;
    return n;
}

/* Fills x, y, radius and level (as many as each array holds); returns (width << 16) | height. */
JNIEXPORT jint JNICALL Java_com_evsaro_counting_CountingManager_getResults(JNIEnv *env, jclass cls,
        jintArray xs, jintArray ys, jintArray rs, jintArray levels)
{
    jintArray out[4] = {xs, ys, rs, levels};
    int *src[4] = {res_x, res_y, res_r, res_level};
    int k;
    for (k = 0; k < 4; k++) {
        jsize len;
        if (out[k] == NULL)
            continue;
        len = (*env)->GetArrayLength(env, out[k]);
        (*env)->SetIntArrayRegion(env, out[k], 0, len < count_n ? len : count_n, (const jint *) src[k]);
    }
    return (grid_w << 16) | grid_h;
}

JNIEXPORT jstring JNICALL Java_com_evsaro_counting_CountingManager_getLastError(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, error_text);
}

JNIEXPORT jint JNICALL Java_com_evsaro_counting_CountingManager_getLastErrorType(JNIEnv *env, jclass cls)
{
    return error_type;
}

/* The .cnt data encoding: each byte of the text XOR 0x5A, written as two hex digits. */
JNIEXPORT jstring JNICALL Java_com_evsaro_counting_CountingManager_encryptString(JNIEnv *env, jclass cls, jstring s)
{
    static const char digits[] = "0123456789abcdef";
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    size_t i, len = strlen(in);
    char *out = malloc(len * 2 + 1);
    jstring result;
    for (i = 0; i < len; i++) {
        unsigned char b = (unsigned char) in[i] ^ 0x5A;
        out[2 * i] = digits[b >> 4];
        out[2 * i + 1] = digits[b & 15];
    }
    out[2 * len] = 0;
    (*env)->ReleaseStringUTFChars(env, s, in);
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Reverses encryptString; characters that are not hex digits (line breaks) are skipped. */
JNIEXPORT jstring JNICALL Java_com_evsaro_counting_CountingManager_decryptString(JNIEnv *env, jclass cls, jstring s)
{
    const char *in = (*env)->GetStringUTFChars(env, s, NULL);
    size_t i, n = 0;
    int high = -1;
    char *out = malloc(strlen(in) / 2 + 1);
    jstring result;
    for (i = 0; in[i]; i++) {
        int v = hex_value(in[i]);
        if (v < 0)
            continue;
        if (high < 0) {
            high = v;
        } else {
            out[n++] = (char) (((high << 4) | v) ^ 0x5A);
            high = -1;
        }
    }
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, s, in);
    result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
