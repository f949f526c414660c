package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player class (Unity is the host and is not rebuilt here): it holds only the
 * activity that the Unity player activity sets when it is created.
 */
public class UnityPlayer {

    public static Activity currentActivity;
}
