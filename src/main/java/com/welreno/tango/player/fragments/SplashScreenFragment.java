/*
 * Inflates the splash layout and starts an endless pulse on its logo, scaling it between 90% and
 * 110% on both axes. pauseScaleAnimation lets the host freeze the pulse, and does nothing before
 * the view has been created.
 */
package com.welreno.tango.player.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.tango.player.R;

public class SplashScreenFragment extends Fragment {

    private AnimatorSet scaleAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        View mVrLogo = rootview.findViewById(R.id.splash_holo_logo);


        // Each axis goes from 0.9 to 1.1 in 1000 ms, then REVERSE plays it back, so one full pulse
        // takes 2000 ms and repeats forever.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(
                mVrLogo, "scaleX",
                0.9f, 1.1f).setDuration(1000);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        scaleX.setInterpolator(new FastOutSlowInInterpolator());

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(
                mVrLogo,
                "scaleY",
                0.9f, 1.1f).setDuration(1000);

        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        scaleY.setInterpolator(new FastOutSlowInInterpolator());

        // Running both axes in one set keeps the logo's proportions and lets one pause call stop
        // both.
        scaleAnimation = new AnimatorSet();
        scaleAnimation.playTogether(scaleX, scaleY);
        scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
        scaleAnimation.start();
        
        
        return rootview;
    }

    public void pauseScaleAnimation() {
        // Still null until onCreateView has run.
        if (scaleAnimation != null) {
            scaleAnimation.pause();
        }
    }
}
