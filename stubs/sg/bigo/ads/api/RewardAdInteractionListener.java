// Stand-in for the Bigo ad service SDK: a shown ad's events plus the reward.
package sg.bigo.ads.api;

public interface RewardAdInteractionListener extends AdInteractionListener {
    void onAdRewarded();
}
