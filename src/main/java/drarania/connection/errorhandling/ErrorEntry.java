package drarania.connection.errorhandling;

/**
 * An OpenVPN failure recognised by ErrorHandlerImpl: its number and the translation key of its
 * message.
 */
public final class ErrorEntry {
	private final int number;
	private final String key;

	public ErrorEntry(int number, String key) {
		this.number = number;
		this.key = key;
	}

	public final int getNumber() {
		return this.number;
	}

	/** The code shown to the user; it is the error number. */
	public final int getCode() {
		return this.number;
	}

	/** The translation key of the message. */
	public final String getMessage() {
		return this.key;
	}
}
