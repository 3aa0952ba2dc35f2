/*
 * Lays the splash drawable over the given view group at full size. One second later, on the main
 * looper, it removes the image and calls the listener. The posted step is never cancelled, so the
 * listener fires once for each call.
 */
package com.brirator.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows the splash image (drawable landevo_res_splash) over the game's view for a second.
 */
public class SplashView {

    public interface SplashFinishListener {
        void onFinish();
    }

    public static void showSplashView(Activity activity, final ViewGroup viewGroup, final SplashFinishListener listener) {
        final ImageView view = new ImageView(activity);
        view.setImageResource(activity.getResources().getIdentifier("landevo_res_splash", "drawable", activity.getPackageName()));
        // CENTER_CROP fills the whole area, cutting off overflowing edges instead of leaving bars.
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewGroup.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                viewGroup.removeView(view);
                listener.onFinish();
            }
        }, 1000);
    }
}
