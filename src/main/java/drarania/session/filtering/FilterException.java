package drarania.session.filtering;

/**
 * A request to the filter service failed or was refused.
 */
public class FilterException extends Exception {

	public FilterException(String message) {
		super(message);
	}

	public FilterException(Throwable cause) {
		super(cause);
	}
}
