/*
 * Carries an activity and one of its view groups, the pair SplashView.showSplashView takes along
 * with its finish listener.
 */
package com.brirator.core.event;

import android.app.Activity;
import android.view.ViewGroup;

public class SplashEvent {

    private final Activity activity;
    private final ViewGroup viewGroup;

    public SplashEvent(Activity activity, ViewGroup viewGroup) {
        this.activity = activity;
        this.viewGroup = viewGroup;
    }

    public Activity getActivity() {
        return activity;
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }
}
