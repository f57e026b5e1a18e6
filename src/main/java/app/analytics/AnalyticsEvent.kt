package app.analytics

/**
 * One value of a usage event (e.g. the location of a tap).
 */
class AnalyticsEvent(val key: String, val value: Any?)
