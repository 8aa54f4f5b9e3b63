package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import java.util.Calendar;
import java.util.Observable;

/**
 * Notifies its observers from its own thread about every intervalMs, after an initial wait of
 * delayedMs. A Thread can be started only once.
 */
public final class ThreadTimer extends Observable 
{
    /** 쓰레드 타이머 실행시 반복 대기 시간 */
    public float intervalMs;
    /** 쓰레드 타이머 최초 실행시 초기에 딜레이 생성하는 시간 */
    public float delayedMs;

    /** 내부 쓰레드 타이머 */
    private volatile Thread timerThread = new Thread(new onRunningThread());

    /** 쓰레드 타이머 실행 */
    public boolean start()
    {
        // 쓰레드 내부 타이머 실행 시작
        timerThread.start();
        return true;
    }
    
    /** 쓰레드 타이머 실행 중지 */
    public void stop()
    {
        // 쓰레드 내부 타이머 중단
        timerThread = null;
    }

    /** 쓰레드 타이머 내용 정의 */
    private class onRunningThread implements Runnable
    {
        @Override
        public void run() 
        {
            // stop() ends this loop by nulling timerThread. The thread exits at its next check,
            // after at most one more sleep and notification.
            try 
            {
                // 1. 최초 대기시 백그라운드 대기 처리
                if(delayedMs != 0)
                    Thread.sleep((int)delayedMs);
                
                // 2. 이전 시간 저장
                Calendar beforeTime = Calendar.getInstance();
                
                // 3. 쓰레드 타이머 수행
                while (timerThread != null) 
                {
                    // 1) CPU 사용 최소화를 위해서 1ms 동안 대기함
                    Thread.sleep(1);
                    
                    // 2) 이전 시간과 현재 시간의 차이가 지정된 시간값을 초과하면
                    Calendar currentTime = Calendar.getInstance();
                    // Elapsed whole milliseconds since the last notification. With intervalMs 20,
                    // a tick fires once 20 ms or more have passed. The overshoot is dropped when
                    // beforeTime is reset, so ticks drift slightly later than the interval.
                    long durringTime = currentTime.getTimeInMillis() - beforeTime.getTimeInMillis();
                    if ( durringTime < intervalMs )
                        continue;
                    
                    // 3) 이벤트 전파
                    setChanged();
                    // Observers run on the timer thread, not the UI thread.
                    notifyObservers();
                    
                    // 4) 이전 시간을 현재 시간값으로 변경
                    beforeTime = currentTime;
                }
            } 
            catch (InterruptedException e) 
            { 
            	e.printStackTrace();
            }
        }
    }
}
