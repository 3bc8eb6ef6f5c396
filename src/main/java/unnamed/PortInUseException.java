package unnamed;

/**
 * The address a listener is to bind is taken.
 */
public final class PortInUseException extends RuntimeException {
	public PortInUseException(String message, Throwable cause) {
		super(message, cause);
	}
}
