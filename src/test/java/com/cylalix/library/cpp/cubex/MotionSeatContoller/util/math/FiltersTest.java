/*
 * Checks the math filters against hand-worked numbers and checks Filter against the Java classes.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    @Test
    public void washOutFilterAddsTheTiltFromAccelerationToTheScaledRotation() {
        WashOutFilter filter = new WashOutFilter();
        float[] pitch = new float[1];
        float[] roll = new float[1];
        // A pitch rotation of 45 scales to 5, and a roll rotation of 90 also to 5. The x
        // acceleration of 1 adds asin(0.2 · sin 10°) to the roll only, so the pitch stays 5.
        filter.process(1, 0, 9.8f, 45, 90, pitch, roll);
        assertEquals(5, pitch[0], 1e-5);
        assertEquals(5 + Math.toDegrees(Math.asin(0.2 * Math.sin(Math.toRadians(10)))), roll[0], 1e-4);
    }

    @Test
    public void lowAndHighPassFilters() {
        LowPassFilter lowPass = new LowPassFilter(0, 0.8f);
        // Output is previous + 0.2 × (input − previous): 0 + 0.2 × 10 = 2, then 2 + 0.2 × 8 = 3.6.
        // Starting at 5 with an input of 5 stays at 5.
        assertEquals(2, lowPass.process(10), 1e-5);
        assertEquals(3.6, lowPass.process(10), 1e-5);
        assertEquals(5, new LowPassFilter(5).process(5), 1e-5);

        HighPassFilter highPass = new HighPassFilter(0);
        // Output is 0.8 × (previous output + input − previous input): 0.8, then 0.8 × 0.8 = 0.64,
        // then 0.8 × (0.64 − 2) = 0.512 − 1.6.
        assertEquals(0.8, highPass.process(1), 1e-5);
        assertEquals(0.64, highPass.process(1), 1e-5);
        assertEquals(0.512 - 1.6, highPass.process(-1), 1e-5);
    }

    @Test
    public void nativeFilterMirrorsTheJavaFilters() {
        Filter filter = Filter.getInstance();
        LowPassFilter lowPass = new LowPassFilter(0, 0.3f);
        HighPassFilter highPass = new HighPassFilter(0, 0.6f);
        float lastInput = 0;
        // Filter gets the same coefficients and the previous input, and must match the Java
        // filters at every step to within 1e-6.
        for (float input : new float[]{4, -2, 7, 7}) {
            assertEquals(lowPass.process(input), filter.lowPassFilter(0.3f, input), 1e-6);
            assertEquals(highPass.process(input), filter.highPassFilter(0.6f, input, lastInput), 1e-6);
            lastInput = input;
        }
    }
}
