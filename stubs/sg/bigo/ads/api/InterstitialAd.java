// Stand-in for the Bigo ad service SDK: a full-screen ad. Nothing is drawn, so show() runs the
// whole visit on the main thread: impression, opened, the reward (reward listeners only), closed.
package sg.bigo.ads.api;

public class InterstitialAd extends Ad {
    public void show() {
        post(() -> {
            listener.onAdImpression();
            listener.onAdOpened();
            if (listener instanceof RewardAdInteractionListener) ((RewardAdInteractionListener) listener).onAdRewarded();
            listener.onAdClosed();
        });
    }
}
