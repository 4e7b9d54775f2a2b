// Stand-in for Unity's UnityPlayer: the current game activity, and UnitySendMessage logged under tag "UnitySendMessage".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public final class UnityPlayer {
    private static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    private UnityPlayer() { }

    /** Logs "gameObject.method(message)". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
