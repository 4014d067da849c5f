/*
 * Stand-in for the native PYECGFilter library that FBKECGFilter loads (the original is not
 * available). ECG sampled at 250 Hz.
 * ecgFilter: band filter = a centred 150-sample (0.6 s) moving average taken off for the baseline
 * wander, then a centred 5-sample moving average (its first zero falls on 50 Hz mains).
 * ecgHeartRate: R peaks found as in Pan-Tompkins (derivative, square, 120 ms moving integration,
 * a threshold at a share of the highest integrated value, 200 ms refractory time); the sample
 * positions of up to 30 R peaks go to outRRBuf, and the heart rate from their mean spacing is
 * returned (0 with fewer than two peaks). inOffset is the number of samples analysed from the
 * start of the array (the whole array when it is 0 or larger).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define FS 250
#define BASE_WIN 150
#define SMOOTH_WIN 5
#define INT_WIN 30
#define REFRACTORY 50
#define MAX_PEAKS 30

/* Centred moving average of in[0..n) over win samples (shorter at the edges). */
static void moving_average(const double *in, double *out, int n, int win) {
    double *sum = malloc(sizeof(double) * (n + 1));
    sum[0] = 0;
    for (int i = 0; i < n; i++) sum[i + 1] = sum[i] + in[i];
    for (int i = 0; i < n; i++) {
        int lo = i - win / 2, hi = i + (win - 1) / 2 + 1;
        if (lo < 0) lo = 0;
        if (hi > n) hi = n;
        out[i] = (sum[hi] - sum[lo]) / (hi - lo);
    }
    free(sum);
}

JNIEXPORT void JNICALL Java_com_belnolix_fitblekit_Tools_FBKECGFilter_ecgFilter(
        JNIEnv *env, jobject self, jdoubleArray inData, jdoubleArray outData, jint count) {
    int n = count;
    if (n > (*env)->GetArrayLength(env, inData)) n = (*env)->GetArrayLength(env, inData);
    if (n > (*env)->GetArrayLength(env, outData)) n = (*env)->GetArrayLength(env, outData);
    if (n <= 0) return;
    double *in = (*env)->GetDoubleArrayElements(env, inData, NULL);
    double *base = malloc(sizeof(double) * n);
    double *high = malloc(sizeof(double) * n);
    double *out = malloc(sizeof(double) * n);
    moving_average(in, base, n, BASE_WIN);
    for (int i = 0; i < n; i++) high[i] = in[i] - base[i];
    moving_average(high, out, n, SMOOTH_WIN);
    (*env)->ReleaseDoubleArrayElements(env, inData, in, JNI_ABORT);
    (*env)->SetDoubleArrayRegion(env, outData, 0, n, out);
    free(base);
    free(high);
    free(out);
}

JNIEXPORT jint JNICALL Java_com_belnolix_fitblekit_Tools_FBKECGFilter_ecgHeartRate(
        JNIEnv *env, jobject self, jdoubleArray data, jintArray rrBuf, jint inOffset) {
    int n = (*env)->GetArrayLength(env, data);
    if (inOffset > 0 && inOffset < n) n = inOffset;
    int rrSize = (*env)->GetArrayLength(env, rrBuf);
    if (rrSize > MAX_PEAKS) rrSize = MAX_PEAKS;
    if (n < 3) return 0;
    double *x = (*env)->GetDoubleArrayElements(env, data, NULL);
    double *sq = calloc(n, sizeof(double));
    double *integ = malloc(sizeof(double) * n);
    for (int i = 1; i < n - 1; i++) {
        double d = (x[i + 1] - x[i - 1]) / 2;
        sq[i] = d * d;
    }
    /* trailing window, so a QRS shows in integ up to INT_WIN samples after it */
    double acc = 0, top = 0;
    for (int i = 0; i < n; i++) {
        acc += sq[i];
        if (i >= INT_WIN) acc -= sq[i - INT_WIN];
        integ[i] = acc / INT_WIN;
        if (integ[i] > top) top = integ[i];
    }
    double threshold = top * 0.3;
    jint peaks[MAX_PEAKS];
    int count = 0, last = -REFRACTORY - 1, i = 0;
    while (top > 0 && i < n && count < rrSize) {
        if (integ[i] <= threshold) {
            i++;
            continue;
        }
        int end = i;
        while (end < n && integ[end] > threshold) end++;
        /* the R peak: the sample furthest from the level at the region's two ends */
        int start = i - INT_WIN < 0 ? 0 : i - INT_WIN;
        double level = (x[start] + x[end - 1]) / 2, bestValue = -1;
        int best = -1;
        for (int k = start; k < end; k++) {
            if (fabs(x[k] - level) > bestValue) {
                bestValue = fabs(x[k] - level);
                best = k;
            }
        }
        if (best >= 0 && best - last > REFRACTORY) {
            peaks[count++] = best;
            last = best;
        }
        i = end;
    }
    (*env)->ReleaseDoubleArrayElements(env, data, x, JNI_ABORT);
    free(sq);
    free(integ);
    if (count > 0) (*env)->SetIntArrayRegion(env, rrBuf, 0, count, peaks);
    if (count < 2) return 0;
    double spacing = (double) (peaks[count - 1] - peaks[0]) / (count - 1);
    return (jint) lround(60.0 * FS / spacing);
}
