package app.database;

/**
 * Unchecked, so the store can throw it without declaring it.
 */
public class EntryNotFoundException extends RuntimeException {
	/**
	 * Instantiates a new entry-not-found exception.
	 *
	 * @param message the message
	 */
	public EntryNotFoundException(String message) {
		// The message is the only detail kept; no cause is passed on.
		super(message);
	}
}
