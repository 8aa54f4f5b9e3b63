// The native half of util.math.Filter: the same filters as LowPassFilter and HighPassFilter, with
// the previous output of each kept here between calls, starting at 0.
#include <jni.h>

static float lowPassLastOutput = 0.0f;
static float highPassLastOutput = 0.0f;

extern "C" {

JNIEXPORT jfloat JNICALL
Java_com_cylalix_library_cpp_cubex_MotionSeatContoller_util_math_Filter_lowPassFilter(
        JNIEnv *, jobject, jfloat filterCutOff, jfloat currentValue) {
    lowPassLastOutput = filterCutOff * lowPassLastOutput + (1 - filterCutOff) * currentValue;
    return lowPassLastOutput;
}

JNIEXPORT jfloat JNICALL
Java_com_cylalix_library_cpp_cubex_MotionSeatContoller_util_math_Filter_highPassFilter(
        JNIEnv *, jobject, jfloat filterCutOff, jfloat currentValue, jfloat lastInput) {
    highPassLastOutput = filterCutOff * highPassLastOutput + filterCutOff * (currentValue - lastInput);
    return highPassLastOutput;
}

}
