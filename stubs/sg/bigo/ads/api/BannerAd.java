// Stand-in for the Bigo ad service SDK: a banner; its view is an empty FrameLayout that reports
// the impression the first time it is attached to a window.
package sg.bigo.ads.api;

import android.view.View;
import android.widget.FrameLayout;
import sg.bigo.ads.BigoAdSdk;

public class BannerAd extends Ad {
    private View view;

    public View adView() {
        if (view == null) {
            view = new FrameLayout(BigoAdSdk.getContext());
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.removeOnAttachStateChangeListener(this);
                    listener.onAdImpression();
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return view;
    }
}
