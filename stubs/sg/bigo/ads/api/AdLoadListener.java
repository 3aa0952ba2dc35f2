// Stand-in for the Bigo ad service SDK: answer to one load.
package sg.bigo.ads.api;

public interface AdLoadListener<T extends Ad> {
    void onError(AdError error);

    void onAdLoaded(T ad);
}
