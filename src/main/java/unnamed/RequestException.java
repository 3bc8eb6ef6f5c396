package unnamed;

/**
 * An auth URL request that did not get a good answer.
 */
public final class RequestException extends Exception {
	public RequestException(String message) {
		super(message);
	}
}
