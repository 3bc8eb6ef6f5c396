package unnamed;

import java.util.ArrayList;

/**
 * A rule that an uploaded file must pass: its largest size in KB and the entries it checks.
 */
public abstract class AbstractAcceptRule {
	protected final int size;
	protected final ArrayList entries;

	public AbstractAcceptRule(int size, ArrayList entries) {
		this.size = size;
		this.entries = entries;
	}

	public abstract boolean matches(UploadedFile context);
}
