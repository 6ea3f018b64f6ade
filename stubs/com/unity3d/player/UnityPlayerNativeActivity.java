// Stand-in for Unity's activity: only the part that the plug-ins rely on, that it makes itself
// UnityPlayer.currentActivity. In a game, Unity supplies the real class.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
