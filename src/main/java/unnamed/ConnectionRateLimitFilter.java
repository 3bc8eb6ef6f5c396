package unnamed;

import java.util.HashMap;

import org.apache.mina.common.IoFilter.NextFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that closes a session when its messages arrive too fast.
 */
public class ConnectionRateLimitFilter extends IoFilterAdapter {
	private static final Logger logger = LoggerFactory
			.getLogger(ConnectionRateLimitFilter.class);
	private long minIntervalMillis;
	/**
	 * Holds the last arrival time of a message for each session.
	 */
	private final HashMap lastMessageTimes;

	/**
	 * Default to a minimum interval of one second (1000 milliseconds).
	 */
	public ConnectionRateLimitFilter() {
		this(1000L);
	}

	/**
	 * The minimum interval between messages.
	 * 
	 * @param minimumInterval
	 *            minimum time between messages, in milliseconds.
	 */
	public ConnectionRateLimitFilter(long minimumInterval) {
		this.minIntervalMillis = minimumInterval;
		this.lastMessageTimes = new HashMap();
	}

	/** forward session created messages */
	@Override
	public void sessionCreated(NextFilter nextFilter, IoSession session) {
		nextFilter.sessionCreated(session);
	}

	/** forget a closed session */
	@Override
	public void sessionClosed(NextFilter nextFilter, IoSession session) {
		synchronized (lastMessageTimes) {
			lastMessageTimes.remove(session);
		}
		nextFilter.sessionClosed(session);
	}

	/** close exceeded connections */
	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session,
			Object message) {
		// A message that comes too soon closes the whole session rather than being dropped.
		if (!isWithinRateLimit(session)) {
			logger.warn("Connections coming in too fast; closing.");
			session.close();
			return;
		}
		nextFilter.messageReceived(session, message);
	}

	/**
	 * Determines if the message on the {@link IoSession} arrived within the
	 * rate limit, and records its arrival time.
	 * 
	 * @param session
	 *            the current session context.
	 * @return true if within the rate limit.
	 */
	protected final boolean isWithinRateLimit(IoSession session) {
		long currentTime = System.currentTimeMillis();

		// One lock for the map that every session's thread reads and updates.
		synchronized (lastMessageTimes) {
			Long lastMessageTime;
			if (lastMessageTimes.containsKey(session)) {
				lastMessageTime = (Long) lastMessageTimes.get(session);
				lastMessageTimes.put(session, currentTime);
			} else {
				// The first message of a session is always allowed.
				lastMessageTimes.put(session, currentTime);
				return true;
			}

			// The new time is stored before this check. With 1000 ms, messages at t=0 and t=999
			// fail, while t=0 and t=1000 pass.
			if ((currentTime - lastMessageTime) < minIntervalMillis) {
				logger.warn("Connection interval too short");
				return false;
			}
			return true;
		}
	}
}
