// Stand-in for the AppLovin MAX SDK: only its version, which the ad code reports as mediation info.
package com.applovin.sdk;

public final class AppLovinSdk {
    /**
     * Fixed text here; AppLovin's VERSION holds the SDK's release version.
     */
    public static final String VERSION = "stand-in";
}
