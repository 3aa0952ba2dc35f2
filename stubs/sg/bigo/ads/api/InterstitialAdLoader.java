// Stand-in for the Bigo ad service SDK: loads interstitial ads (see Ad.load). The ext
// (mediation info) is only meant for the real service's server, so it is not kept.
package sg.bigo.ads.api;

public final class InterstitialAdLoader {
    private final AdLoadListener<InterstitialAd> listener;

    private InterstitialAdLoader(AdLoadListener<InterstitialAd> listener) {
        this.listener = listener;
    }

    public void loadAd(InterstitialAdRequest request) {
        Ad.load(request.slotId, listener, InterstitialAd::new);
    }

    public static class Builder {
        private AdLoadListener<InterstitialAd> listener;

        public Builder withExt(String ext) {
            return this;
        }

        public Builder withAdLoadListener(AdLoadListener<InterstitialAd> listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialAdLoader build() {
            return new InterstitialAdLoader(listener);
        }
    }
}
