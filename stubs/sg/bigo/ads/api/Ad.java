// Stand-in for the Bigo ad service SDK: a loaded ad. A load answers on the main thread, as the
// service does: onAdLoaded with a new ad when the SDK is initialised and the slot id is not empty,
// onError otherwise. Price: the n-th ad loaded in the process bids n * 0.01 (a counter, so
// banners ranked by price differ). An ad counts as expired once destroyed.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Supplier;
import sg.bigo.ads.BigoAdSdk;

public abstract class Ad {
    private static int loaded;

    private final Bid bid = new Bid(++loaded * 0.01);
    private boolean destroyed;
    AdInteractionListener listener;

    public Bid getBid() {
        return bid;
    }

    public boolean isExpired() {
        return destroyed;
    }

    public void destroy() {
        destroyed = true;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T extends Ad> void load(String slotId, AdLoadListener<T> listener, Supplier<T> make) {
        post(() -> {
            if (!BigoAdSdk.isInitialized()) listener.onError(new AdError(1, "sdk not initialized"));
            else if (slotId == null || slotId.isEmpty()) listener.onError(new AdError(2, "empty slot id"));
            else listener.onAdLoaded(make.get());
        });
    }
}
