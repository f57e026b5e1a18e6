package app.content;

public class BaseComponentHolder {
    private static BaseComponentHolder instance;
    private final BaseComponent component;

    private BaseComponentHolder(BaseComponent component) {
        this.component = component;
    }

    /**
     * Calling this before setComponent throws NullPointerException.
     */
    public static BaseComponent getComponent() {
        return instance.component;
    }

    public static void setComponent(BaseComponent component) {
        instance = new BaseComponentHolder(component);
    }
}
