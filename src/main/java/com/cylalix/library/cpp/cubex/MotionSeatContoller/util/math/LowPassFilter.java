/*
 * Exponential smoothing: each output blends the previous output (weight alpha) with the new input
 * (weight 1 - alpha). With initValue 0, alpha 0.8 and input 10, the outputs are 2, then 3.6.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

public final class LowPassFilter {
    private float alpha = 0.8f;
    private float lastOutputValue = 0.0f;

    public LowPassFilter(float initValue) {
        lastOutputValue = initValue;
    }

    public LowPassFilter(float initValue, float alpha) {
        lastOutputValue = initValue;
        this.alpha = alpha;
    }

    public float process(float current) {
        lastOutputValue = alpha * lastOutputValue + (1 - alpha) * current;
        return lastOutputValue;
    }
}
