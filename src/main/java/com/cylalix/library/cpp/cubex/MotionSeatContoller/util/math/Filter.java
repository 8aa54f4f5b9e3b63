/*
 * Wraps two native filter functions in one shared instance. The static block loads the native
 * library the first time the class is used. The holder class creates the instance on the first
 * getInstance() call.
 */
package com.cylalix.library.cpp.cubex.MotionSeatContoller.util.math;

public final class Filter {
    private static class FilterHolder {
        static final Filter instance = new Filter();
    }

    static {
        System.loadLibrary("ncube-motion-seat-contoller-lib");
    }

    private Filter() {
    }

    /********************************************** Public Method **********************************************/

    public native float lowPassFilter(float filterCutOff, float currentValue);

    public native float highPassFilter(float filterCutOff, float currentValue, float lastInput);

    static public Filter getInstance() {
        return FilterHolder.instance;
    }
}
