// Stand-in of the Intercom Android SDK (io.intercom.android:intercom-sdk), a support-chat service
// with its own account and sign-in. It keeps the launcher state and the identified user in memory;
// nothing is sent anywhere. Only the members the app calls. See README "Stand-ins".
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public final class Intercom {
    public enum Visibility { GONE, VISIBLE }

    private static Intercom client;

    private Visibility launcherVisibility = Visibility.GONE;
    private String userId;
    private UserAttributes userAttributes;

    private Intercom() {
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) {
            client = new Intercom();
        }
    }

    /** Throws IllegalStateException before initialize. */
    public static synchronized Intercom client() {
        if (client == null) {
            throw new IllegalStateException("Please call Intercom.initialize() before requesting the client");
        }
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    public void updateUser(UserAttributes attributes) {
        userAttributes = attributes;
    }
}
