package app.database;

/**
 * Unchecked, so migration code can throw it without declaring it.
 */
public class MigrationException extends RuntimeException {
	/**
	 * Instantiates a new Migration exception.
	 *
	 * @param message the message
	 */
	public MigrationException(String message) {
		super(message);
	}
}
