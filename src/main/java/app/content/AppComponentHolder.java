package app.content;

public class AppComponentHolder {
    /**
     * Kotlin callers read this field as AppComponentHolder.component; Java callers use
     * getComponent.
     */
    public static AppComponent component;

    /**
     * Calling this before setComponent returns null, so the caller's first use throws
     * NullPointerException.
     */
    public static AppComponent getComponent() {
        return component;
    }

    /**
     * Each call replaces the held component; getComponent returns the one most recently set.
     */
    public static void setComponent(AppComponent component) {
        AppComponentHolder.component = component;
    }
}
