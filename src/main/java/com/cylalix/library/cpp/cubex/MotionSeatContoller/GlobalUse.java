/*
 * Holds one process-wide Context and one Handler for the library, so code without its own Context
 * can post work, show toasts and log. The instance is built on the first instance() call, and its
 * Handler is bound to the Looper of the thread making that call, so posted runnables and toasts
 * run on that thread. setGlobalContext should run before a toast is shown, and it also replaces
 * the log tag with the application's label.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public final class GlobalUse {

    /**
     * Replaced by the application label in setGlobalContext; until then log() uses this default.
     */
    private static String TAG = "Ncube Global Use";

    private Context globalContext;
    private Handler globalHandler;

    private GlobalUse() {
        globalHandler = new Handler();
    }

    public static GlobalUse instance() {
        return GlobalUseHolder.singleTonInstance;
    }

    private static class GlobalUseHolder {
        /**
         * Built when GlobalUseHolder is first loaded, which happens inside instance(), so JVM
         * class initialization creates it exactly once.
         */
        final static GlobalUse singleTonInstance = new GlobalUse();
    }

    public void setGlobalContext(Context context) {
        globalContext = context;
        TAG = globalContext.getApplicationInfo().loadLabel(globalContext.getPackageManager()) + "";
    }

    public final Context getGlobalContext() {
        return globalContext;
    }

    public void postToGlobalHandler(Runnable globalProcesses) {
        globalHandler.post(globalProcesses);
    }

    public void postToGlobalHandler(Runnable globalProcesses, long delayMillis) {
        globalHandler.postDelayed(globalProcesses, delayMillis);
    }

    /**
     * The text is built inside the posted runnable, so the toast appears on the handler's thread
     * whichever thread calls this. A null text becomes "null" through the + "" concatenation, and
     * an exception appends ": " and its message, e.g. "Failed: timeout".
     */
    public void showToastAndLog(final CharSequence text, final Exception exception, final boolean longDuration, final boolean logDisplay) {
        globalHandler.post(new Runnable() {
            @Override
            public void run() {
                String madeText = text + "";
                if (exception != null) {
                    madeText += ": " + exception.getMessage();
                }
                int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                Toast.makeText(globalContext, madeText, duration).show();
                if (logDisplay) {
                    log(madeText);
                }
            }
        });
    }

    public void log(String log) {
        Log.d(TAG, log);
    }
}
