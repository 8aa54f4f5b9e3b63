package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, a host program that is not rebuilt here: it holds the activity that
 * Unity would run in, and prints each message that Unity would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("UnitySendMessage(" + objectName + ", " + methodName + ", " + message + ")");
    }
}
