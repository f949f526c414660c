package com.google.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;
import com.welreno.tango.player.R;

/**
 * Stand-in for the Unity player activity (Unity is the host and is not rebuilt here). It registers
 * itself as UnityPlayer.currentActivity and shows, in place of Unity's view, a frame with the id
 * main_fragmentFrame into which the app adds its fragments.
 */
public class GoogleUnityActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        FrameLayout unityView = new FrameLayout(this);
        FrameLayout fragmentFrame = new FrameLayout(this);
        fragmentFrame.setId(R.id.main_fragmentFrame);
        unityView.addView(fragmentFrame);
        setContentView(unityView);
    }
}
