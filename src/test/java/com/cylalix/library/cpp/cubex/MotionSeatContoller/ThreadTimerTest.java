/*
 * Checks ThreadTimer with a 100 ms start delay and a 20 ms interval. There is no tick by 80 ms,
 * and about 15 ticks by 400 ms, asserted loosely as 5 to 30 to allow for scheduling. Once stop has
 * had 50 ms to take effect, the count stays fixed.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadTimerTest {

    @Test
    public void ticksEveryIntervalUntilStopped() throws Exception {
        final AtomicInteger ticks = new AtomicInteger();
        ThreadTimer timer = new ThreadTimer();
        timer.intervalMs = 20;
        timer.delayedMs = 100;
        timer.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        Thread.sleep(80);
        assertEquals(0, ticks.get());
        Thread.sleep(320);
        assertTrue(ticks.get() >= 5 && ticks.get() <= 30);

        timer.stop();
        Thread.sleep(50);
        int stopped = ticks.get();
        Thread.sleep(100);
        assertEquals(stopped, ticks.get());
    }
}
