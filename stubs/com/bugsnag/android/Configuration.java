// Stand-in of the Bugsnag Android notifier's configuration (see Bugsnag.java).
package com.bugsnag.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
    String appVersion;
    int maxBreadcrumbs = 100;
    String userId;
    final Map<String, Map<String, Object>> metadata = new HashMap<>();

    /** The real notifier reads its settings from the manifest; the stand-in needs none. */
    public static Configuration load(Context context) {
        return new Configuration();
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setMaxBreadcrumbs(int maxBreadcrumbs) {
        this.maxBreadcrumbs = maxBreadcrumbs;
    }

    public void setUser(String id, String email, String name) {
        // Email and name are dropped, unlike in the real notifier, which reports them.
        this.userId = id;
    }

    public void addMetadata(String section, String key, Object value) {
        Map<String, Object> values = metadata.get(section);
        if (values == null) {
            values = new HashMap<>();
            metadata.put(section, values);
        }
        values.put(key, value);
    }
}
