/*
 * Turns a vehicle's X, Y and Z acceleration and its X and Y rotation into platform pitch and roll
 * angles for a motion seat. process sends each lateral acceleration through processAccelerationXY,
 * which scales it, runs it through that axis's own low-pass filter, converts it to a tilt angle
 * with asin, and limits how far that angle may move from the angle of the previous call. The Z
 * acceleration goes through a high-pass filter in the same step. Each filter and each one-element
 * "before" array carries state from one call to the next, so an instance should get one continuous
 * stream of samples, in order.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

import android.util.Log;

public final class WashOutFilter
{
    private final float surgeLimit = 1.0f;
    private final float swayLimit = 1.0f;
    private final float accelerationXFitRange = 1.0f;
    private final float accelerationYFitRange = 1.0f;
    private final float rateLimitation = 360.0f;
    private final float gravity = 9.8f;

    private final float freedomPitch = 0.5f;
    private final float freedomRoll = 0.4f;
    private final float freedomHeave = 0.4f;

    private final float platformMaximumPitch = 10.0f;
    private final float platformMaximumRoll = 10.0f;
    private final float platformMaximumHeave = 0.05f;

    /**
     * These are one-element arrays so the helper methods can update the previous output in place;
     * the references stay final while the contents change on every call.
     */
    private final float beforeSurgeAngle[] = new float[1];
    private final float beforeSwayAngle[] = new float[1];
    private final float beforeHeave[] = new float[1];

    private LowPassFilter lpfAccelerationX;
    private LowPassFilter lpfAccelerationY;
    private HighPassFilter hpfAccelerationZ;

    /**
     * Each axis gets its own filter instance, so the filter history of X, Y and Z never mixes.
     */
    public WashOutFilter()
    {
        this.lpfAccelerationX = new LowPassFilter(0.0f);
        this.lpfAccelerationY = new LowPassFilter(0.0f);
        this.hpfAccelerationZ = new HighPassFilter(0.0f);
    }

    /**
     * outPitch and outRoll must have length at least 1, because only index 0 is written. inAccelX
     * drives roll and inAccelY drives pitch.
     */
    public void process(float inAccelX
                , float inAccelY
                , float inAccelZ
                , float inRotateX
                , float inRotateY
                , float[] outPitch
                , float[] outRoll)
    {
        float swayAngle = processAccelerationXY(inAccelX
                , platformMaximumRoll
                , accelerationXFitRange
                , swayLimit
                , lpfAccelerationX
                , beforeSwayAngle
                , rateLimitation);

        // The rotation is scaled so that 180 maps to the full 10 degrees, e.g. inRotateY 90 gives
        // 10*90/180 = 5. Pitch below divides by 90 instead, so inRotateX 45 also gives 5.
        float rateFromRoll = platformMaximumRoll * inRotateY / 180.0f;

        float surgeAngle = processAccelerationXY(
                inAccelY
                , platformMaximumPitch
                , accelerationYFitRange
                , surgeLimit
                , lpfAccelerationY
                , beforeSurgeAngle
                , rateLimitation);
        float ratePitch = platformMaximumPitch * inRotateX / 90.0f;

        processAccelerationZ(inAccelZ
                , platformMaximumHeave
                , hpfAccelerationZ
                , beforeHeave
                , gravity);

        float combinedRoll = swayAngle + rateFromRoll;
        float combinedPitch = surgeAngle + ratePitch;

        // The tilt from acceleration plus the scaled rotation is the final output
        outPitch[0] = combinedPitch;
        outRoll[0] = combinedRoll;
        Log.d("TT", String.format(
                "Pitch: %10.3f -> %10.3f, Roll: %10.3f -> %10.3f"
                , inRotateX, outPitch[0]
                , inRotateY, outRoll[0]));
    }

    private float processAccelerationXY(float accelerationValue
            , final float maximum
            , final float fitRange
            , final float limit
            , LowPassFilter lpFilter
            , float[] beforeAngle
            , final float rateLimitation)
    {
        // With the constants here the scale is 9.8*sin(10°) ≈ 1.70. If the filter outputs its
        // input unchanged, an input of 1 becomes 1.70, and asin(1.70/9.8) gives back 10 degrees,
        // so a unit input reaches the platform maximum.
        float scaleFactorOfAccel = (gravity * (float)Math.sin(Math.PI * maximum  / 180.0))
                * fitRange / limit;

        float lpfOfAccel = lpFilter.process(accelerationValue * scaleFactorOfAccel);

        float tiltOfAccel = tiltCoordinatorInDegrees(lpfOfAccel);

        float rateOfAccel = tiltOfAccel - beforeAngle[0];

        // Clamps the change since the previous call to ±rateLimitation, e.g. previous 0 and new
        // 400 gives 360. The clamped value is stored, so the next step is measured from it.
        if (false == (rateOfAccel <= rateLimitation && rateOfAccel >= -rateLimitation))
        {
            if (rateOfAccel < -rateLimitation)
                tiltOfAccel = beforeAngle[0] - rateLimitation;
            else if (rateOfAccel > rateLimitation)
                tiltOfAccel = beforeAngle[0] + rateLimitation;
        }

        beforeAngle[0] = tiltOfAccel;

        return tiltOfAccel;
    }

    private float processAccelerationZ(float accelerationValue
            , final float maximum
            , HighPassFilter hpFilter
            , float[] beforeAccel
            , final float rateLimitation)
    {
        // Scales heave so that an input equal to gravity becomes platformMaximumHeave (0.05)
        // before filtering.
        float scaleFactorOfAccel = maximum / gravity;

        float hpfOfAccel = hpFilter.process(accelerationValue * scaleFactorOfAccel);

        float rateOfAccel = hpfOfAccel - beforeAccel[0];

        // This is the same clamp as in the XY path, using the fifth argument as the limit; process
        // passes gravity for it.
        if (false == (rateOfAccel <= rateLimitation && rateOfAccel >= -rateLimitation))
        {
            if (rateOfAccel < -rateLimitation)
                hpfOfAccel = beforeAccel[0] - rateLimitation;
            else if (rateOfAccel > rateLimitation)
                hpfOfAccel = beforeAccel[0] + rateLimitation;
        }

        beforeAccel[0] = hpfOfAccel;

        return hpfOfAccel;
    }

    private float processRotateInDegree(float rotationSpeed)
    {
        return Float.NaN;
    }

    private float tiltCoordinatorInDegrees(float accelerationValue)
    {
        // asin(a/g) is the tilt whose gravity component along the axis equals a, e.g. 4.9 gives 30
        // degrees. For |a| above 9.8, asin returns NaN.
        return (float)(180.0 / Math.PI) * (float)Math.asin(accelerationValue / gravity);
    }
}
