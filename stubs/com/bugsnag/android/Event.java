// Stand-in of the Bugsnag Android notifier's error event (see Bugsnag.java).
package com.bugsnag.android;

public class Event {
    private final boolean unhandled;
    String userId;

    Event(boolean unhandled, String userId) {
        this.unhandled = unhandled;
        this.userId = userId;
    }

    public boolean isUnhandled() {
        return unhandled;
    }

    public void setUser(String id, String email, String name) {
        // Email and name are dropped, unlike in the real event.
        this.userId = id;
    }
}
