// Stand-in of the Bugsnag Android notifier (com.bugsnag:bugsnag-android), a crash-reporting service
// that needs its own account and delivers to its servers; here reports go to the log.
// Only the members the app calls. See README "Stand-ins".
package com.bugsnag.android;

import android.content.Context;

import java.util.Map;

public final class Bugsnag {
    private static Client client;

    private Bugsnag() {
    }

    /** Starts the notifier once; later calls keep the first client. */
    public static synchronized Client start(Context context, Configuration config) {
        if (client == null) {
            // The context goes unused, unlike in the real notifier, which builds its client from
            // it.
            client = new Client(config);
        }
        return client;
    }

    /** Throws IllegalStateException before start. */
    public static synchronized Client getClient() {
        if (client == null) {
            throw new IllegalStateException("You must call Bugsnag.start before any other Bugsnag methods");
        }
        return client;
    }

    public static void addOnError(OnErrorCallback onError) {
        getClient().addOnError(onError);
    }

    public static void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        getClient().leaveBreadcrumb(message, metadata, type);
    }

    public static void notify(Throwable exception) {
        getClient().notify(exception);
    }
}
