// Stand-in of the Bugsnag Android notifier's error callback (see Bugsnag.java).
package com.bugsnag.android;

public interface OnErrorCallback {
    /** Returning false drops the event. */
    boolean onError(Event event);
}
