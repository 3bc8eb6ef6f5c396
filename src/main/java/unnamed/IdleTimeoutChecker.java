package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * A IdleTimeoutChecker for clients connect to chat server, remove connection from connectionByIP if time out
 */
public final class IdleTimeoutChecker {
	/**
	 * The session
	 */
    private ClientConnection connection;
    /** The time this checker was created */
    private long lastActive;

    /**
     * Constructor
     * @param connection_ The Connection
     */
    public IdleTimeoutChecker(final ClientConnection connection_) {
        this.connection = connection_;
        // lastActive is set only here, so the timeout counts from when the checker was created.
        this.lastActive = System.currentTimeMillis();
    }

    /**
     * Checks for timeout
     * @param currentTime current time in milliseconds
     */
    public final void checkTimeout(final long currentTime) {
        try {
        	// if session not connected, remove from connectionByIP
            if (!this.connection.isConnected()) {
                // A connection that is already closed is removed without calling close.
                ConnectionLimiter.connectionsByIp.remove(connection); // remove anyway
                return;
            }

            // If not idle for too long, exit.
            if (!(currentTime - this.lastActive >= ChatServer.userConnectionTimeout * 1000)) {
                return;
            }

            // Remove from connectionByIP, close session
            ConnectionLimiter.connectionsByIp.remove(connection);
            this.connection.close(0);
        } catch (final Exception e) {
            // On any exception the connection is still removed and closed.
            ConnectionLimiter.connectionsByIp.remove(connection); // remove anyway

            this.connection.close(0);
        }
    }
}
