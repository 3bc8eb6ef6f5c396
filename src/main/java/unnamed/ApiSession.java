package unnamed;

/**
 * A super-admin API session: the admin's name, the session id and when it was last used.
 */
public final class ApiSession {
	private final String userId;
	private final String sessionId;
	private long timestamp = System.currentTimeMillis();

	public ApiSession(String userId, String sessionId) {
		this.userId = userId;
		this.sessionId = sessionId;
	}

	public String getLabel() {
		return userId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionId() {
		return sessionId;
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
