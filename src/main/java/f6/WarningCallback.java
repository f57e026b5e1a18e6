package f6;

/**
 * The choices of the low log count warning.
 */
public interface WarningCallback {
    void onSettings();

    /**
     * Offered only when the warning follows a capture.
     */
    void onNewPicture();
}
