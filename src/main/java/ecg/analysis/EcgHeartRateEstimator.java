/*
 * Turns batches of ECG samples, given as numeric strings, into a smoothed heart rate and beat
 * intervals. Each call appends to a buffer kept across calls, and a gap of more than
 * resetTimeoutSeconds since the previous call clears it. After a reset, once more than
 * warmUpSamples samples have arrived, that many are discarded. From the next call on, each call
 * with at least windowSize buffered samples hands the first windowSize to
 * FBKECGFilter.calculateHeartRate and then drops slideStep samples. A map with "heartRate" and
 * "interval" is returned only when a window was evaluated, otherwise null.
 */
package ecg.analysis;

import android.util.Log;

import com.belnolix.fitblekit.Tools.FBKECGFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EcgHeartRateEstimator {
    private static final String TAG = "b";
    private int resetTimeoutSeconds;

    private int windowSize = 2000; // 心率估算需要的样本数量
    private int warmUpSamples = 1250; // 过渡阶段丢弃的样本数量
    private int slideStep = 250;    // 每次移动的样本数量
    /**
     * Seconds of the previous call; starting at 0 makes the first call take the reset path.
     */
    private long lastTimestamp;

    private int heartRate = 0;
    private List<String> sampleBuffer = new ArrayList();
    /**
     * Sample position of the last reported beat, moved into the frame of the next window, or -1
     * when unknown.
     */
    private int lastIntervalEnd = -1;

    // 评估模式
    private boolean collecting = true;
    // 心率异常值计数
    private int outlierCount;
    // 心率异常值容忍次数
    private int maxOutliers = 5;

    public EcgHeartRateEstimator() {
        this.lastTimestamp = 0;
        this.resetTimeoutSeconds = 10;
        this.collecting = true;
    }

    /**
     * 进行心率估算
     * @param data 需要估算心率的原始ECG数据
     */
    public Map<String, Object> estimateHeartRate(List<String> data) {
        // 以10s为间隔, 如果大于10s未有新数据, 重新开始计算心率
        long currentTimestamp = System.currentTimeMillis()/1000;
        if ((currentTimestamp - lastTimestamp) > resetTimeoutSeconds) {
            sampleBuffer.clear();
            heartRate = 0;
            collecting = true;
            lastIntervalEnd = -1;
        }
        lastTimestamp = currentTimestamp;
        sampleBuffer.addAll(data);

        // The call that ends warm-up returns null even if enough samples remain; the first window
        // is evaluated on the following call.
        if (collecting) {
            // 缺少原始数据开始计算前的过渡阶段. 此处需要尽快进行过渡计算
            if (sampleBuffer.size() > warmUpSamples) {
                collecting = false;
                // 移除已经使用过的数据
                for (int i = 0; i < warmUpSamples; i++) {
                    sampleBuffer.remove(0);
                }
            }
        } else {
            // At most one window is evaluated per call. Consecutive windows overlap by 1750
            // samples, and if calls bring more than slideStep new samples, the buffer keeps
            // growing.
            List<String> matchBuffer = new ArrayList();
            // 窗口内采样的数据个数为windowSize
            if (sampleBuffer.size() >= windowSize) {
                // 取出用来估算心率的数据
                for (int i = 0; i < windowSize; i++) {
                    matchBuffer.add(sampleBuffer.get(i));
                }

                // 移除已经使用过的数据
                for (int i = 0; i < slideStep; i++) {
                    sampleBuffer.remove(0);
                }
            }

            if (matchBuffer.size() == windowSize) {
                double[] array = new double[matchBuffer.size()];
                for (int index = 0; index < matchBuffer.size(); index++) {
                    array[index] = Double.valueOf(matchBuffer.get(index));
                }
                FBKECGFilter filter = new FBKECGFilter();
                Map<String, Object> dic = filter.calculateHeartRate(array, matchBuffer.size());

                // 检测是否有异常跳变值, 如有则忽略
                int hr = (Integer.valueOf((String)dic.get("heartRate")));
                List<String> intervalArray = (List<String>) dic.get("interval");

                // Smoothing accepts a rise of up to 10% and a fall without limit. With heartRate
                // 100, a reading of 110 is accepted (1100 <= 1100) but 115 is not (1150 > 1100)
                // and counts as an outlier; a non-positive hr always counts as one. The count is
                // not reset by acceptances or by the timeout. When it exceeds maxOutliers, the new
                // value, even 0, is taken and the count is cleared.
                if (hr > 0) {
                    // 初次为0的话,直接设置值
                    if (heartRate == 0) {
                        heartRate = hr;
                    }

                    // 允许心率上跳但不超过10%, 下跳不限制
                    if ((hr * 10) <= (heartRate * 11)) {
                        heartRate = hr;
                    } else {
                        outlierCount += 1;
                        if (outlierCount > maxOutliers) {
                            outlierCount = 0;
                            heartRate = hr;
                        }
                    }
                } else {
                    outlierCount += 1;
                    if (outlierCount > maxOutliers) {
                        outlierCount = 0;
                        heartRate = hr;
                    }
                }
                List<String> reportArray = new ArrayList<>();
                if (intervalArray.size() > 0) {

                    // 移除非法的心跳间隔间隔
                    int lastInterval = Integer.valueOf(intervalArray.get(intervalArray.size() - 1));
                    int cacheLastIntervalEnd = lastIntervalEnd;
                    Log.e(TAG, String.format("getEcgHr %d --- %d + %s",
                            cacheLastIntervalEnd, hr, intervalArray.toString()));
                    // Interval entries are sample positions in this window; subtracting slideStep
                    // expresses the last beat relative to the next window, e.g. 1900 becomes 1650.
                    lastIntervalEnd = lastInterval - slideStep;
                    if (lastIntervalEnd < 0) {
                        lastIntervalEnd = -1;
                    }

                    int lastIntervalTime = cacheLastIntervalEnd;
                    for (int i = 0; i < intervalArray.size(); i++) {
                        String intervalStr = intervalArray.get(i);
                        int time = Integer.valueOf(intervalStr);

                        // With no earlier beat, the first position only sets the baseline and
                        // yields no interval.
                        if (lastIntervalTime < 0) {
                            lastIntervalTime = time;
                        }

                        // Only positions after the previous beat count, which skips beats already
                        // reported in the overlapping part. With a baseline of 1650 and positions
                        // 1400, 1650, 1900, only 1900 adds an interval, 250. Gaps of 10 samples or
                        // fewer are not reported.
                        if (time > lastIntervalTime) {
                            Log.e(TAG, String.format("intervalArray %d --- %d --- %d --- %d",
                                    lastIntervalTime, time, heartRate, hr));
                            int intervalTime = time - lastIntervalTime;
                            if (intervalTime > 10) {
                                reportArray.add(String.valueOf(intervalTime));
                            }

                            lastIntervalTime = time;
                        }
                    }

                } else {
                    // With no beats in this window, the last beat moves back one step like the
                    // window; once below zero it becomes -1.
                    lastIntervalEnd -= slideStep;
                    if (lastIntervalEnd < 0) {
                        lastIntervalEnd = -1;
                    }
                }

                Map<String, Object> result = new HashMap<>();
                result.put("heartRate", String.valueOf(heartRate));
                result.put("interval", reportArray);
                return result;
            }
        }

        return null;
    }
}
