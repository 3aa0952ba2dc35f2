// Stand-in for the Bigo ad service SDK: initialising with a non-empty app id marks the SDK ready
// and calls the init callback; the context is kept so banners can build their views.
package sg.bigo.ads;

import android.content.Context;
import sg.bigo.ads.api.AdConfig;

public final class BigoAdSdk {
    public interface InitListener {
        void onInitialized();
    }

    private static volatile Context context;

    public static void initialize(Context ctx, AdConfig config, InitListener listener) {
        if (config.getAppId().isEmpty()) return;
        context = ctx.getApplicationContext();
        listener.onInitialized();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSDKVersion() {
        // Fixed text here; Bigo's getSDKVersion returns the SDK's version.
        return "stand-in";
    }

    /** Consent only matters to the real service's data use; nothing is collected here. */
    public static void setUserConsent(Context ctx, ConsentOptions option, boolean consent) {
    }
}
