// Stand-in of the Bugsnag Android notifier's breadcrumb types (see Bugsnag.java): those the app uses.
package com.bugsnag.android;

/**
 * Four of the notifier's types; ERROR, LOG, NAVIGATION and REQUEST are absent here.
 */
public enum BreadcrumbType {
    MANUAL,
    PROCESS,
    STATE,
    USER
}
