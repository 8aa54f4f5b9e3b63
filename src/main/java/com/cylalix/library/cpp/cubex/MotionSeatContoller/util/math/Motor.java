package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

import android.opengl.Matrix;

import java.util.Arrays;

import org.rajawali3d.math.vector.Vector3;

/**
 * Motor Class for controlling MotionSeat
 */
public final class Motor {
    /** Default Motor Configuration Value(cm) */
    private static final float linkLengthCm = 8.225f;
    private static final float crankLengthCm = 2.5f;

    /** Motion Seat Default Configuration Value(cm) */
    private static final float baseRadiusCm = 14f;
    private static final float platformRadiusCm = baseRadiusCm;
    /**
     * At zero tilt the platform sits one link length above the base. Platform and base radii are
     * equal, so each platform joint lies directly above its base joint.
     */
    private static final float platformHeightCm = linkLengthCm;

    /** Motor Grade Configuration Value(50~200 grade)*/
    private static final float crankMinimumDegree = 0f;
    /**
     * Crank degrees 0..180 map linearly onto grades 50..200, so each degree adds 150/180 ≈ 0.83
     * grade.
     */
    private static final float crankMaximumDegree = 180f;
    private static final float crankMinimumGrade = 50f;
    private static final float crankMaximumGrade = 200f;
    /**
     * (200 + 50) / 2 = 125.
     */
    private static final float crankDefaultGrade = (crankMaximumGrade + crankMinimumGrade) / 2f;

    /** Movement Valid Degree of Motion Seat */
    public static final float platformDegreeRange = 10f;

    /** Start char of grade packet configuration */
    private static final byte startCode = (byte)0xfe;

    private Motor() {
    }

    /**
     * method for getting default grade of seat.
     * 
     * @param seatGrade calculated result will be assigned to this parameter
     */
    public static void getDefaultGradeOfSeat(byte[] seatGrade) {
        // Motor Default Grade
        final byte defaultGrade = (byte) 0xC8;

        // Make motor all grade byte array
        Arrays.fill(seatGrade, defaultGrade);
        // Byte 0 is the start code, and every later byte gets 0xC8, which is 200 read unsigned.
        // The array length decides how many motor bytes are written.
        seatGrade[0] = startCode;
    }

    /**
     * Calculate and get grade using Pitch and Roll Angle.
     * 
     * @param seatGrade	Result of grade calculate
     * @param pitchDegree Pitch Angle
     * @param rollDegree Roll Angle
     * @param isRestrict use Restriction for angle
     */
    public static void getGradeOfSeat(byte[] seatGrade, float pitchDegree, float rollDegree, boolean isRestrict) {
        // One-element arrays serve as out-parameters for setRestrict.
        float[] calcPitchDegree = {pitchDegree};
        float[] calcRollDegree = {rollDegree};

        // setting Restricted pitchDegree and rollDegree
        if (isRestrict) {
            // Without restriction the raw angles are used, but the clamp below still keeps grades
            // within 50..200.
            setRestrict(pitchDegree, rollDegree, calcPitchDegree, calcRollDegree);
        }

        // 3개의 모터 각도 계산 (모터 A, B, C 순서)
        float[] grade = getGradeOfRotation(0, calcPitchDegree[0], calcRollDegree[0]);

        // 각도 범위 안에 있게 조정
        for (int i = 0; i < 3; ++i) {
            // Math.max and Math.min return NaN for a NaN argument, so a NaN grade passes through
            // this clamp and is handled below.
            grade[i] = Math.max(crankMinimumGrade, Math.min(crankMaximumGrade, grade[i]));
        }

        // 계산한 각도를 모터 등급에 적용
        seatGrade[0] = startCode;
        // seatGrade needs at least four bytes. Bytes 1..3 are front, left rear and right rear, in
        // that order.
        for (int i = 0; i < 3; ++i) {
            // A NaN grade leaves that motor's byte unchanged, so it keeps its previous value.
            if (!Float.isNaN(grade[i])) {
                // The cast truncates the fraction. Values above 127 wrap negative, for example 200
                // becomes −56, which is 0xC8 on the wire.
                seatGrade[i + 1] = (byte) grade[i];
            }
        }
    }

    /**
     * method for setting restricted angle(pitchDegree, rollDegree) from original angle value.
     * 
     * @param pitchDegree Original pitch angle
     * @param rollDegree Original roll angle
     * @param restrictedPitchDegree Modify restricted pitch angle into this parameter
     * @param restrictedRollDegree Modify restricted roll angle into this parameter
     */
    private static void setRestrict(float pitchDegree, float rollDegree, float[] restrictedPitchDegree, float[] restrictedRollDegree) {
        // 회전체의 회전방향벡터를 구하기위해 우선 로테이션 매트릭스 계산
        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        // Pitch about X, then roll about Y, in the same order as getGradeOfRotation, so the
        // restricted angles rebuild the same kind of rotation.
        Matrix.rotateM(rotationMatrix, 0, pitchDegree, 1, 0, 0);
        Matrix.rotateM(rotationMatrix, 0, rollDegree, 0, 1, 0);
        float[] normalVector = {0, 0, 1, 0};
        float[] rotateNormalVector = new float[4];
        Matrix.multiplyMV(rotateNormalVector, 0, rotationMatrix, 0, normalVector, 0);

        // 로테이션벡터와 실제로테이션벡트의 차이 벡터를 계산하기 위한 설정
        // 절대 기울기 라디안(내적을 구하기위해)
        final float thetaRadian = (float) Math.acos(rotateNormalVector[2]);
        // 로테이션 벡터의 설정
        float realThetaRadian = thetaRadian;
        float limitedRadian = (float) Math.toRadians(platformDegreeRange);
        // acos returns 0..π, so the tilt is never negative here.
        if (Math.abs(realThetaRadian) > limitedRadian) {
            realThetaRadian = Math.signum(realThetaRadian) * limitedRadian;
        }
        // 로테이션벡터와 실제로테이션벡트의 사잇각(라디안)
        float deltaThetaRadian = realThetaRadian - thetaRadian;
        // 로테이션벡터와 실제로테이션벡트의 내적의 결과
        float cosineRealThetaRadian = (float) (Math.cos(thetaRadian) * Math.cos(deltaThetaRadian) - Math.sin(thetaRadian) * Math.sin(deltaThetaRadian));
        // 실제 법선 벡터
        float[] realNormalVector = new float[3];
        // By the angle-sum identity this equals cos(realThetaRadian), since thetaRadian +
        // deltaThetaRadian = realThetaRadian. The capped normal keeps the horizontal direction of
        // the original one.
        realNormalVector[2] = cosineRealThetaRadian;
        // x, y 값 구하기: both shrink by sin(realTheta) / sin(theta), which is 1 when nothing is
        // cut off, so a level seat or a pure pitch (x = 0) needs no division by zero.
        float horizontalScale = realThetaRadian == thetaRadian ? 1f : (float) (Math.sin(realThetaRadian) / Math.sin(thetaRadian));
        realNormalVector[0] = rotateNormalVector[0] * horizontalScale;
        realNormalVector[1] = rotateNormalVector[1] * horizontalScale;

        // 실제 피치와 롤 라디안 계산
        float realPitchRadian = (float) Math.atan(-realNormalVector[1] / realNormalVector[2]);
        // Pitch and roll are recovered from the capped normal by inverting the pitch-then-roll
        // rotation, whose normal is (sin roll, -cos roll sin pitch, cos roll cos pitch).
        float realRollRadian = (float) Math.asin(realNormalVector[0]);

        // 실제 각도 변환(Pitch, Roll)
        restrictedPitchDegree[0] = (float) Math.toDegrees(realPitchRadian);
        restrictedRollDegree[0] = (float) Math.toDegrees(realRollRadian);
    }

    /**
     * method for getting array of grade of motors
     *
     * base on linkLengthCm, crankLengthCm, baseRadiusCm, platformRadiusCm in this class.
     * It convert Degree to Grade using Cosine Law method.
     * 
     * @param yaw Rotation of yaw axis(Degree)
     * @param pitch Rotation of pitch axis(Degree)
     * @param roll Rotation of roll axis(Degree)
     * @return gradeOfMotor calculated grade of motor.
     */
    private static float[] getGradeOfRotation(float yaw, float pitch, float roll) {
        float[] rotationMatrix = new float[16];
        Matrix.setIdentityM(rotationMatrix, 0);
        // Translation is applied last to each point, so the platform rotates about its own centre,
        // platformHeightCm above the base origin.
        Matrix.translateM(rotationMatrix, 0, 0, 0, platformHeightCm);
        // getGradeOfSeat always passes yaw 0.
        Matrix.rotateM(rotationMatrix, 0, yaw, 0, 0, 1);
        Matrix.rotateM(rotationMatrix, 0, pitch, 1, 0, 0);
        Matrix.rotateM(rotationMatrix, 0, roll, 0, 1, 0);

        // Calculate real grade
        float[] platformJointFront = {0.00f, 1.00f * platformRadiusCm, 0.00f, 1f};
        // The joints are spaced 120° apart on the circle: front at 90°, left rear at 210° and
        // right rear at 330°.
        float[] platformJointLeftRear = {-(float)Math.sqrt(3)/2f * platformRadiusCm, -0.5f * platformRadiusCm, 0f, 1f};
        float[] platformJointRightRear = {(float)Math.sqrt(3)/2f * platformRadiusCm, -0.5f * platformRadiusCm, 0f, 1f};

        float[] baseJointFront = {0, 1 * baseRadiusCm, 0.00f, 1f};
        float[] baseJointLeftRear = {-(float)Math.sqrt(3)/2f * baseRadiusCm, -0.5f * baseRadiusCm, 0f, 1f};
        float[] baseJointRightRear = {(float)Math.sqrt(3)/2f * baseRadiusCm, -0.5f * baseRadiusCm, 0f, 1f};

        // This order matches seatGrade bytes 1..3.
        float gradeValueCrankFront = gradeCrank(rotationMatrix, platformJointFront, baseJointFront);
        float gradeValueCrankLeftRear = gradeCrank(rotationMatrix, platformJointLeftRear, baseJointLeftRear);
        float gradeValueCrankRightRear = gradeCrank(rotationMatrix, platformJointRightRear, baseJointRightRear);

        // assign calculated motor grade
        float[] gradeOfMotor =
                {
                        gradeValueCrankFront, gradeValueCrankLeftRear, gradeValueCrankRightRear
                };

        return gradeOfMotor;
    }

    /**
     * method for grading crank. Calculating Grade by Degree between Crank and Motor.
     *
     * @param rotationMatrix matrix for calculate rotated angle(degree)
     * @param platformJoint position vector of platform joint
     * @param baseJoint position vector of base joint
     * @return grade grade of motor[50~200]
     */
    private static float gradeCrank(float[] rotationMatrix, float[] platformJoint, float[] baseJoint) {
        float lengthMotor = lengthBetweenPlatformAndBase(rotationMatrix, platformJoint, baseJoint);
        float degreeCrank = degreeCrank(crankLengthCm, linkLengthCm, lengthMotor);

        // Ratio of Degree in range of Minimum and Maximum calculated between Crank and Motor.
        float minMaxDegreeRatio = (degreeCrank - crankMinimumDegree) / (crankMaximumDegree - crankMinimumDegree);
        // Convert ratio into grade range (50 ~ 200)
        float gradeCrank = minMaxDegreeRatio * (crankMaximumGrade - crankMinimumGrade) + crankMinimumGrade;

        // At zero tilt the motor length is 8.225, giving a crank angle of about 98.7°. That maps
        // to a grade of about 132.3, sent as 132.
        return gradeCrank;
    }

    /**
     * method for calculate length between Platform Joint position and Base Joint position.
     *
     * @param rotationMatrix matrix for calculate rotated angle(degree)
     * @param platformJoint position vector of platform joint
     * @param baseJoint position vector of base joint
     * @return length between Platform Joint and Base Joint
     */
    private static float lengthBetweenPlatformAndBase(float[] rotationMatrix, float[] platformJoint, float[] baseJoint) {
        float[] rotatedPlatformJoint = new float[4];
        Matrix.multiplyMV(rotatedPlatformJoint, 0, rotationMatrix, 0, platformJoint, 0);

        // Vector A(from Platform) - Vector B(from Base)
        Vector3 motorVectorA = new Vector3(rotatedPlatformJoint[0], rotatedPlatformJoint[1], rotatedPlatformJoint[2]);
        Vector3 motorVectorB = new Vector3(baseJoint[0], baseJoint[1], baseJoint[2]);
        Vector3 differenceVector = Vector3.subtractAndCreate(motorVectorA, motorVectorB);
        // Distance in cm between the moved platform joint and the fixed base joint. Because w is
        // 1, multiplyMV applies the translation.
        float lengthMotor = (float)differenceVector.length();

        return lengthMotor;
    }

    /**
     * method for Degree(ACB).
     * 
     * Calculate degree between Crank and Motor using Cosine Law.
     *
     * @param bcLength Length between B and C. - lengthCrank
     * @param abLength Length between A and B. - lengthLink
     * @param acLength Length between A and C. - lengthMotor
     * @return Degree degree between Crank and Motor.
     */
    private static float degreeCrank(float bcLength, float abLength, float acLength) {
        // ((AC * AC) + (BC * BC) - (AB * AB)) / (2 * BC * AC)
        float cosine = ( (acLength * acLength) + (bcLength * bcLength) - (abLength * abLength) ) / (2 * bcLength * acLength);
        // Law of cosines for the angle at C, reported as 180 minus that angle. A length that crank
        // and link cannot span, below 5.725 or above 10.725 cm, puts the cosine outside −1..1 and
        // yields NaN.
        float degree = 180f - (float) Math.toDegrees((float) Math.acos(cosine));

        return degree;
    }
}
