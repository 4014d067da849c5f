package com.belnolix.fitblekit.Tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Description: The filtering algorithm and the heart rate algorithm of the electrocardiogram signal,
 * backed by the native PYECGFilter library.
 */

public class FBKECGFilter {
    private final static String TAG = "FBKECGFilter";

    static {
        // Runs once at class load; the native methods below cannot be called unless this library
        // loads.
        System.loadLibrary("PYECGFilter");
    }

    /**
     * <p>Data filtering</p>
     * @param inECGData ECG data
     * @return Filtered ECG data
     */
    public double[] filterEcg(double[] inECGData) {
        if (inECGData == null) return null;
        int count = inECGData.length;
        // Under 150 samples the input array itself is returned unfiltered, not a copy.
        if(count < 150) return inECGData;   //Number of samples < 150
        double[] outECGDataf = new double[count];
        for(int i = 0; i < count; i++) outECGDataf[i] = 0;
        ecgFilter(inECGData, outECGDataf, count);
        return outECGDataf;
    }

    /**
     * <p>heart rate</p>
     * @param outECGDataf The filtered data obtained from filterEcg
     * @param inOffset offset passed to the native heart rate algorithm
     * @return 'interval' R waves interval; 'heartRate' heart rate
     */
    public Map<String, Object> calculateHeartRate(double[] outECGDataf, int inOffset) {
        Map<String, Object> result = new HashMap<>();
        // Allocate memory at the java level, pass the reference to the jni method, and fill the data into the function through the pointer
        int mcount = 30;
        int[] outRRBuf = new int[mcount];
        // -1 marks slots the native call leaves unwritten; the loop below stops at the first one.
        for(int i = 0; i < mcount; i++) outRRBuf[i] = -1;
        // Get the R0~R29 interval length
        int outHeartRate = ecgHeartRate(outECGDataf, outRRBuf, inOffset);
        // Interval length -> Array
        List<String> interval = new ArrayList<String>();
        for(int i = 0; i < mcount; i++) {
            int iRR = outRRBuf[i];
            String s = String.valueOf(iRR);
            // So the list never holds -1 and has at most 30 entries.
            if(iRR == -1) break;
            interval.add(s);
        }
        result.put("interval", interval);
        // Heart rate is stored as a String, like the intervals.
        result.put("heartRate", String.valueOf(outHeartRate));
        // debug log
        Log.e(TAG, "calHeartRate ------ HR：" + outHeartRate);
        return result;
    }

    // filter
    public native void ecgFilter(double[] outECGData, double[] outECGDataf, int count);
    // heart rate
    public native int ecgHeartRate(double[] outECGDataf, int[] outRRBuf, int inOffset);
}
