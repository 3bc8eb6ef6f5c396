package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Move message handler
 */
public class MoveMessageHandler extends BaseHandler {
    
    private static Logger log = Logger.getLogger(MoveMessageHandler.class);

    /**
     * {@inheritDoc}
     */
	public final void handle(final ClientConnection session, final Object message_) {
	    final Message message = (Message) message_;
		final RoomUser u = this.getUser(session, message);
		if (u == null) {
            return;
        }
        if (!u.isAuthenticated()) {
            SessionUtil.disconnect(session);
            return;
        }
        
        // security check
		final ChatGroup group = u.getRoom();
		// An authenticated user is expected to have a room; it is used here without a null check.
		if (!group.getAvatarChatConfig().isEnabled()) {
			if (group.getServerConfig().getSettings().isEnabled()) {
				// Which failure reply is sent depends on whether the object verifier is enabled;
				// either reply is written before disconnecting.
				session.write(SessionUtil.verifierFailReply);
			} else {
				session.write(SessionUtil.securityFailReply);
			}

			// failed the security check, release the user's resources immediately
			SessionUtil.disconnect(session);
			return;
		}

		// A blank user id or nick causes the move to be ignored, with no reply and no disconnect.
		if (u.getUserId().trim().length() != 0 && u.info.getNick().trim().length() != 0) {
            // find chat room from client session
            final ChatRoom chatRoom = u.getChatRoom();
            if ((chatRoom != null) && chatRoom.getVisualChatSettings().isMovable()) {
            	// set position to roomuser
                u.setPersonalStatus(message.getChild("ps").getText());
                final Message msg = message.clone();
                // The id is set by the server, so any id sent in the request is replaced.
                msg.put("id", u.getUserId());
                chatRoom.broadcastPacket(msg, session, null, ChatServer.statusPending);
                return;
            }
            else  {
                // log the rejected move request
                StringBuffer errMsg=new StringBuffer();
                // A user with no chat room, or in a room that does not allow moving, is logged,
                // sent an error and disconnected.
                errMsg.append("Error move message from userid:{").append(u.getUserId()).append("}, ip:{").append(u.getIp()).append("}, group:{").append(group.getEditionLabel()).append('}');
                LogHub.getInstance().publish(new LogEvent(new LogSource(log), errMsg.toString(), 2));
                session.write(SessionUtil.moveErrorReply);
                SessionUtil.disconnect(session);
                return;
            }
        }
	}
}
