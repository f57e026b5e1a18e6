// Stand-in of the Bugsnag Android notifier's client (see Bugsnag.java): keeps the configuration,
// the callbacks and the last breadcrumbs, and writes each report to the log.
package com.bugsnag.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Client {
    private static final String TAG = "Bugsnag";

    private final Configuration config;
    private final List<OnErrorCallback> callbacks = new ArrayList<>();
    private final List<String> breadcrumbs = new ArrayList<>();

    Client(Configuration config) {
        this.config = config;
    }

    synchronized void addOnError(OnErrorCallback onError) {
        callbacks.add(onError);
    }

    synchronized void leaveBreadcrumb(String message, Map<String, Object> metadata, BreadcrumbType type) {
        // Each breadcrumb is kept only as a line of text, without the timestamp that Bugsnag's own
        // breadcrumbs record.
        breadcrumbs.add(type + ": " + message + (metadata.isEmpty() ? "" : " " + metadata));
        while (breadcrumbs.size() > config.maxBreadcrumbs) {
            breadcrumbs.remove(0);
        }
    }

    void notify(Throwable exception) {
        Event event = new Event(false, config.userId);
        List<OnErrorCallback> current;
        List<String> trail;
        synchronized (this) {
            current = new ArrayList<>(callbacks);
            trail = new ArrayList<>(breadcrumbs);
        }
        for (OnErrorCallback callback : current) {
            if (!callback.onError(event)) {
                return;
            }
        }
        Log.w(TAG, "report (app " + config.appVersion + ", user " + event.userId + ", metadata "
                + config.metadata + ", breadcrumbs " + trail + ")", exception);
    }
}
