/*
 * Holds the g_2 passed to the constructor and forwards each public method's arguments unchanged to
 * one of its methods, n, p or q; setUserProperty also passes true as a fourth argument.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.g_2;

public class AnalyticsBridge {

    private final g_2 service;

    public AnalyticsBridge(final g_2 service) {
        this.service = service;
    }

    public void logEvent(final String name, final String paramName, final Bundle paramValue) {
        this.service.n(name, paramName, paramValue);
    }

    public void setUserProperty(final String name, final String paramName, final Object paramValue) {
        this.service.p(name, paramName, paramValue, true);
    }

    public final void setDataCollectionEnabled(final boolean enabled) {
        this.service.q(enabled);
    }

}
