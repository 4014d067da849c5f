/*
 * Feeds EcgHeartRateEstimator a synthetic 250 Hz trace in one-second chunks of 250 samples and
 * checks its warm-up, its windowed rate, and how it holds back a sudden rise. The estimator keeps
 * state across calls, so the calls must come in order on one instance.
 */
package ecg.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import handlers.SyntheticEcg;

@RunWith(RobolectricTestRunner.class)
public class EcgHeartRateEstimatorTest {

    private static List<String> chunk(double[] ecg, int call) {
        List<String> samples = new ArrayList<>();
        // Call n takes samples 250n to 250n + 249, as whole-number strings.
        for (int i = call * 250; i < (call + 1) * 250; i++) samples.add(String.valueOf((int) ecg[i]));
        return samples;
    }

    @Test
    public void warmUpThenWindowsWithOutliersHeldBack() {
        // 60 a minute (a beat every 250 samples), with extra beats at 3300..3480, which lie in
        // the windows of calls 13 to 20
        int[] regular = SyntheticEcg.every(100, 250, 8000);
        // The four extra beats are appended after the regular ones rather than sorted in.
        int[] beats = Arrays.copyOf(regular, regular.length + 4);
        for (int i = 0; i < 4; i++) beats[regular.length + i] = 3300 + 60 * i;
        double[] ecg = SyntheticEcg.make(8000, beats);
        EcgHeartRateEstimator estimator = new EcgHeartRateEstimator();

        // warm-up: the first 1250 samples are dropped once more than that arrived; then a window
        // needs 2000 samples, so the first rate comes with call 12 (samples 1250..3249)
        for (int call = 0; call < 12; call++) {
            assertNull("call " + call, estimator.estimateHeartRate(chunk(ecg, call)));
        }
        Map<String, Object> first = estimator.estimateHeartRate(chunk(ecg, 12));
        // Beats at 1350, 1600 and so on up to 3100 fall in the first window: eight beats 250
        // samples apart, which is 60 a minute.
        assertEquals("60", first.get("heartRate"));
        // the first beat only anchors; the other seven give their spacing
        assertEquals(Arrays.asList("250", "250", "250", "250", "250", "250", "250"), first.get("interval"));

        List<String> rates = new ArrayList<>();
        for (int call = 13; call < 24; call++) {
            rates.add((String) estimator.estimateHeartRate(chunk(ecg, call)).get("heartRate"));
        }
        // calls 13..17: a rise over 10% is an outlier and the rate is kept; the sixth (call 18) is
        // taken; once the extra beats have left the window (call 21) the lower rate is taken at once
        assertEquals(Arrays.asList("60", "60", "60", "60", "60"), rates.subList(0, 5));
        int taken = Integer.parseInt(rates.get(5));
        // The taken rate isn't pinned; it only has to be more than 10% above 60.
        assertEquals(true, taken > 66);
        // Calls 19 and 20 are not checked; calls 21 to 23 are.
        assertEquals(Arrays.asList("60", "60", "60"), rates.subList(8, 11));
    }
}
