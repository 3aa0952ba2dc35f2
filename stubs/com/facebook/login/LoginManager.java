// Stand-in for Facebook sign-in: there is no Facebook service here, so logIn signs in a local
// stand-in account. Its user id is made with UUID on the first logIn and kept until logOut; each
// logIn answers onSuccess at once with that id and a fresh token.
package com.facebook.login;

import android.app.Activity;
import java.util.Collection;
import java.util.UUID;

public final class LoginManager {
    public interface Callback {
        void onSuccess(String userId, String accessToken);

        void onCancel();

        void onError(Exception error);
    }

    private static final LoginManager instance = new LoginManager();
    private String userId;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Activity and permissions are ignored here; Facebook's logIn shows its sign-in flow with
     * them.
     */
    public synchronized void logIn(Activity activity, Collection<String> permissions, Callback callback) {
        if (userId == null) userId = UUID.randomUUID().toString();
        callback.onSuccess(userId, UUID.randomUUID().toString());
    }

    public synchronized void logOut() {
        userId = null;
    }
}
