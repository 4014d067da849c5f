/*
 * Checks FBKECGFilter on synthetic 250 Hz traces: filterEcg must strip the baseline and keep the
 * length, and calculateHeartRate must find each spike and give the beats per minute. Short input
 * and a single beat are the edge cases.
 */
package com.belnolix.fitblekit.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import handlers.SyntheticEcg;

@RunWith(RobolectricTestRunner.class)
public class FBKECGFilterTest {
    private final FBKECGFilter filter = new FBKECGFilter();

    @Test
    public void spikesAtAKnownRateGiveThatRate() {
        // 75 beats a minute at 250 Hz: one every 200 samples
        double[] ecg = SyntheticEcg.make(2000, SyntheticEcg.every(90, 200, 2000));
        double[] filtered = filter.filterEcg(ecg);
        assertEquals(2000, filtered.length);
        // the baseline (about 2048) is gone
        double mean = 0;
        for (double v : filtered) mean += v / filtered.length;
        // A mean within 50 of zero shows the offset was removed.
        assertTrue(Math.abs(mean) < 50);

        Map<String, Object> result = filter.calculateHeartRate(filtered, filtered.length);
        assertEquals("75", result.get("heartRate"));
        List<?> peaks = (List<?>) result.get("interval");
        // Beats at 90, 290 and so on up to 1890 make ten spikes, and each must be found within two
        // samples.
        assertEquals(10, peaks.size());
        for (int i = 0; i < peaks.size(); i++) {
            assertEquals(90 + 200 * i, Integer.parseInt((String) peaks.get(i)), 2);
        }

        // 48 a minute, found in the unfiltered signal as well
        assertEquals("48", filter.calculateHeartRate(SyntheticEcg.make(2000, SyntheticEcg.every(40, 312, 2000)), 2000).get("heartRate"));
    }

    @Test
    public void underOneHundredFiftySamplesComeBackAsGiven() {
        double[] shortEcg = SyntheticEcg.make(149, 60);
        // Below 150 samples the very same array instance is returned.
        assertSame(shortEcg, filter.filterEcg(shortEcg));
        // a single beat gives no rate
        Map<String, Object> one = filter.calculateHeartRate(SyntheticEcg.make(400, 200), 400);
        // One peak gives one entry in interval but no spacing, so the rate is 0.
        assertEquals("0", one.get("heartRate"));
        assertEquals(1, ((List<?>) one.get("interval")).size());
    }
}
