// Stand-in for the Unity engine's UnityPlayer: only what the plug-ins call. In a game, Unity supplies
// the real class. A message to a game object is logged under the tag "Unity", as the engine would
// receive it, so that a run shows every message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
