package app.content;

public class BaseComponentHolder {
    /**
     * Kotlin callers read this field as BaseComponentHolder.component; Java callers use
     * getComponent.
     */
    public static BaseComponent component;

    /**
     * Calling this before setComponent returns null, so the caller's first use throws
     * NullPointerException.
     */
    public static BaseComponent getComponent() {
        return component;
    }

    public static void setComponent(BaseComponent component) {
        BaseComponentHolder.component = component;
    }
}
