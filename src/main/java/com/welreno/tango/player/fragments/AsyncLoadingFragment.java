/*
 * Shows a loading screen by inflating its layout as the fragment's view, with no other behaviour.
 */
package com.welreno.tango.player.fragments;

import android.animation.AnimatorSet;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.tango.player.R;

public class AsyncLoadingFragment extends Fragment {

    private AnimatorSet scaleAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         // Passing false leaves attaching the view to the fragment system, which adds it to
         // container itself.
         View rootview = inflater.inflate(R.layout.fragment_async_loading, container, false);
        return rootview;
    }

}
