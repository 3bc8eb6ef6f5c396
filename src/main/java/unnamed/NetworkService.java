package unnamed;

/**
 * A listener that the server starts.
 */
public interface NetworkService {
	void start();
}
