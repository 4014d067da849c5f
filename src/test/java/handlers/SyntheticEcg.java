/*
 * Builds test signals: every lists evenly spaced beat positions, and make lays a seven-sample
 * triangular spike at each of them onto a 2048 baseline that wanders ±120 over a 900-sample
 * period.
 */
package handlers;

/** A synthetic ECG at 250 Hz: an offset baseline with slow wander and small ripple, and R spikes. */
public class SyntheticEcg {

    /** n samples with an R spike at every position in beats */
    public static double[] make(int n, int... beats) {
        double[] s = new double[n];
        for (int i = 0; i < n; i++) {
            s[i] = 2048 + 120 * Math.sin(2 * Math.PI * i / 900.0) + 6 * Math.sin(i * 1.7);
        }
        for (int b : beats) {
            for (int k = -3; k <= 3; k++) {
                // Spike heights run 225, 450, 675, 900, 675, 450, 225 for k from -3 to 3, and
                // samples outside the array are skipped, so a beat near either end gives a partial
                // spike.
                if (b + k >= 0 && b + k < n) s[b + k] += 900 * (1 - Math.abs(k) / 4.0);
            }
        }
        return s;
    }

    /** beat positions from first, every period, below n */
    public static int[] every(int first, int period, int n) {
        // This is ceiling division: first 10, period 250 and n 1000 give 1239 / 250 = 4 beats, at
        // 10, 260, 510 and 760.
        int[] beats = new int[(n - first + period - 1) / period];
        for (int i = 0; i < beats.length; i++) beats[i] = first + i * period;
        return beats;
    }
}
