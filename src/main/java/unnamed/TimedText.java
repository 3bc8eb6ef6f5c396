package unnamed;

/**
 * A super-admin API session: the admin's name, the session id and when it was last used.
 */
public final class TimedText {
	private final String label;
	private final String text;
	private long timestamp = System.currentTimeMillis();

	public TimedText(String label, String text) {
		this.label = label;
		this.text = text;
	}

	public String getLabel() {
		return label;
	}

	public String getUserId() {
		return label;
	}

	public String getText() {
		return text;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void updateTimestamp() {
		timestamp = System.currentTimeMillis();
	}

	public void refresh() {
		updateTimestamp();
	}
}
