/*
 * Checks Motor's 4-byte seat frames, where byte 0 is the 0xFE header and bytes 1–3 are grades. The
 * default frame is all 200, and a level seat is all 132 with or without restriction. With
 * restriction, pitches of 30 and 60 give the same frame, as do rolls of -20 and -40. A small tilt
 * such as 5/-3 is unchanged, while 30 without restriction differs.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotorTest {

    private static byte[] grades(float pitch, float roll, boolean isRestrict) {
        byte[] frame = new byte[4];
        Motor.getGradeOfSeat(frame, pitch, roll, isRestrict);
        return frame;
    }

    @Test
    public void defaultFrameAndLevelGrades() {
        byte[] frame = new byte[4];
        Motor.getDefaultGradeOfSeat(frame);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 200, (byte) 200, (byte) 200}, frame);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 132, (byte) 132, (byte) 132}, grades(0, 0, true));
        assertArrayEquals(grades(0, 0, false), grades(0, 0, true));
    }

    @Test
    public void restrictionCapsTheTiltAtTenDegrees() {
        assertArrayEquals(grades(5, -3, false), grades(5, -3, true));
        assertArrayEquals(grades(30, 0, true), grades(60, 0, true));
        assertArrayEquals(grades(0, -20, true), grades(0, -40, true));
        assertFalse(Arrays.equals(grades(30, 0, false), grades(30, 0, true)));
    }

    @Test
    public void gradesStayWithin50To200() {
        for (int pitch = -90; pitch <= 90; pitch += 15) {
            for (int roll = -90; roll <= 90; roll += 15) {
                byte[] frame = grades(pitch, roll, true);
                for (int i = 1; i < 4; i++) {
                    // Grades are read unsigned with & 0xFF because 200 is negative as a Java byte.
                    // Every pitch and roll from -90 to 90 in 15° steps must stay within 50–200.
                    assertTrue((frame[i] & 0xFF) >= 50 && (frame[i] & 0xFF) <= 200);
                }
            }
        }
    }
}
