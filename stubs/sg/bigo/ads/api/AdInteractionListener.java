// Stand-in for the Bigo ad service SDK: what happens to an ad while it is shown.
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdImpression();

    void onAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdError(AdError error);
}
