/*
 * First-order high-pass filter: each output is alpha times the sum of the previous output and the
 * change in input. With initValue 0, alpha 0.8 and steady input 1, the outputs are 0.8, 0.64,
 * 0.512, which decay toward zero.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

public final class HighPassFilter {
    private float alpha = 0.8f;
    private float lastOutputValue = 0.0f;
    private float lastInputValue = 0.0f;

    public HighPassFilter(float initValue) {
        lastOutputValue = initValue;
        lastInputValue = initValue;
    }

    public HighPassFilter(float initValue, float alpha) {
        lastOutputValue = initValue;
        lastInputValue = initValue;
        this.alpha = alpha;
    }

    public float process(float current) {
        // lastInputValue must still hold the previous input here, so it is updated only after this
        // line.
        lastOutputValue = alpha * lastOutputValue + alpha * (current - lastInputValue);
        lastInputValue = current;
        return lastOutputValue;
    }
}
