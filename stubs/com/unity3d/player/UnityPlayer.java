// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine brings in a real
// app. It holds only the two members the plug-in uses; UnitySendMessage logs each call under the
// tag "UnityPlayer" so that the tests and the example can read what Unity got. The jar leaves it out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String szGameObjectName_, String szMethodName_, String szMessage_) {
        Log.i("UnityPlayer", String.format("UnitySendMessage: gameobject: %s, method: %s, message: %s", szGameObjectName_, szMethodName_, szMessage_));
    }
}
