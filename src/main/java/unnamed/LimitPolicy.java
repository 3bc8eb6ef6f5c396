package unnamed;

/**
 * Lets every file name pass that is not empty and not past the size in KB.
 */
public final class LimitPolicy extends SuffixMatchFilter {
	public LimitPolicy(int size) {
		super(size, null);
	}
}
