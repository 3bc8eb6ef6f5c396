package unnamed;

/**
 * Every 60 s, drops sessions idle for at least Defaults.sessionTimeout seconds. For example, 300
 * becomes 300000 ms.
 */
public final class ExpiredSessionCleaner implements Runnable {
	private static long cleanIntervalMs = 60000L;

	@Override
	public final void run() {
		while (true) {
			try {
				final ApiSession[] sessions = ServerContext.getSessionManager().getSessions();
				final long currentTime = System.currentTimeMillis();
				for (final ApiSession session : sessions) {
					if (currentTime - session.getTimestamp() >= Defaults.sessionTimeout * 1000L) {
						ServerContext.getSessionManager().unregister(session.getSessionId());
					}
				}
			} catch (Exception x) {
				// ignore exception
			}

			// Errors and interrupts are both swallowed, so this loop never ends.
			try {
				Thread.sleep(ExpiredSessionCleaner.cleanIntervalMs);
			} catch (InterruptedException e) {
				// ignore exception
			}
		}
	}
}
