package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Room message handler
 */
public class RoomMessageHandler implements ActionHandler {
    /** 記錄器 */
	private final Logger log = Logger.getLogger(RoomMessageHandler.class);

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection session, final Object message_) {
	    final Message message = (Message) message_;
		final int applicationID = Integer.parseInt(message.getChild("t").getText());
		final String account = message.getChild("a").getText();
		final ClientSession clientSession = ChatServer.findBot(applicationID, account);
		// The sender must be the connection that owns this application session; otherwise the
		// message is only logged.
		if (clientSession == null || !clientSession.getConnection().equals(session)) {
            final LogEvent event = new LogEvent(new LogSource(log), "Invalid bot message, connection close", 0);
            LogHub.getInstance().publish(event);
			return;
		}

		final String roomName = message.getChild("msgr").getText();
		final Room room = clientSession.findMonitor(roomName);
		// A message for an unknown room is dropped silently.
		if (room == null) {
			return;
		}

		final Broadcaster[] members = room.getMembers();
		for (int i = 0; i < members.length; ++i) {
			final Broadcaster s = members[i];
			final ChatRoom groupRoom = s.getChatRoom();
			// Only members whose server has relay enabled and who are in normal mode receive the
			// message.
			if (groupRoom.getServer().isErcEnabled()) {
				if (s.isNormalMode()) {	// check normal mode
				    // The copy is renamed after broadcasting, so each member gets its own clone
				    // and the original stays unchanged.
				    final Message copyPacket = message.clone();
					groupRoom.broadcastPacket(copyPacket, null, null, 0);
					copyPacket.setName("TalkMsg");
					s.send(copyPacket, roomName);
				}
			}
		}
	}
}
