package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * handle personal info update from bot
 */
public class PersonalInfoHandler implements ActionHandler {
	private final Logger log = Logger.getLogger(PersonalInfoHandler.class);

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection session, final Object message_) {
		final Message message = (Message) message_;
		final int applicationID = Integer.parseInt(message.getChild("t").getText());
		final String account = message.getChild("a").getText();
		final ClientSession clientSession = ChatServer.findBot(applicationID, account);
		// The sender must be the connection that owns the application session for this id and
		// account; any other message is logged and dropped without a reply.
		if (clientSession == null || !clientSession.getConnection().equals(session)) {
			final LogEvent event = new LogEvent(new LogSource(this.log), "Invalid bot message -- personal info, connection close", 0);
			LogHub.getInstance().publish(event);
			return;
		}

		final String roomName = message.getChild("msgr").getText();
		final Room room = clientSession.findMonitor(roomName);
		// The reply is a copy of the request, so every child of the request is echoed back along
		// with the added fields.
		final Message replyMessage = message.clone();
		if (room == null) {
			replyMessage.put("gpn", "default");
		} else {
			final boolean locked = room.isLocked();
			final Broadcaster[] members = room.getMembers();
			replyMessage.put("e", locked ? "1" : "0");

			// The edition label comes from the first member, so a room found here is expected to
			// have at least one member.
			final ChatRoom sessionRoom = members[0].getChatRoom();
			replyMessage.put("gpn", sessionRoom.getServer().getEditionLabel());

			final Message onlineAppsMessage = new Message("RL");
			// One "R" child per member, all gathered under a single "RL" child.
			for (int i = 0; i < members.length; ++i) {
				final Broadcaster member = members[i];
				final ChatRoom chatRoom = member.getChatRoom();
				final Message sessionMessage = chatRoom.buildRoomInfo("R", ChatServer.dbTypeMysql);
				onlineAppsMessage.addChild(sessionMessage);
			}
			replyMessage.addChild(onlineAppsMessage);
		}

		clientSession.getConnection().write(replyMessage);
	}
}
