package app.content;

public class AppComponentHolder {
    private static AppComponentHolder instance;
    private final AppComponent component;

    private AppComponentHolder(AppComponent component) {
        this.component = component;
    }

    /**
     * Calling this before setComponent throws NullPointerException, because instance is still
     * null.
     */
    public static AppComponent getComponent() {
        return instance.component;
    }

    /**
     * Each call replaces the held component; getComponent returns the one most recently set.
     */
    public static void setComponent(AppComponent component) {
        instance = new AppComponentHolder(component);
    }
}
