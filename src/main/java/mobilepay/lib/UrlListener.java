package mobilepay.lib;

/**
 * Receives the "fortumo:" links clicked in a dialog's web content.
 */
public interface UrlListener {
	/**
	 * Called once for each clicked link, with its URL as a string.
	 */
	void onUrl(String url);
}
