// Stand-in for the Bigo ad service SDK: a full-screen ad that rewards (see InterstitialAd.show).
package sg.bigo.ads.api;

public class RewardVideoAd extends InterstitialAd {
}
