/*
 * Lets a server admin or room admin switch the pass-all-messages flag of their current chat room.
 * After the login, chat room, admin, group configurability and room-id checks, it sets the flag
 * from "pass". It then saves the room file through the group's log manager, rebroadcasts the
 * request to the room and logs the change.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.ChatServer;

public class SetPassMessageCommand extends BaseHandler {

    private static Logger LOG = Logger.getLogger(SetPassMessageCommand.class);
    
    public final void handle(ClientConnection connection, Object message){
        Message pm = (Message) message;
        RoomUser owner = getUser(connection, message);
        if (owner == null) return;
        if (!owner.isLoggedIn()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatRoom chatRoom = owner.getChatRoom();
        if (chatRoom == null) {
            LogItem log = new LogItem(new LoggerAdapter(LOG), "login room is null, error typing message", 0);
            LogManager.getInstance().log(log);
            return;
        }
        
        // Other users are ignored silently, as is a group whose pass-message setting is not
        // configurable.
        if (!(owner.isAdmin() || chatRoom.isAdmin(owner))) return;
        ChatGroup room = owner.getRoom();
        if (!room.isPassMessageConfigurable()) return;
    
        String roomId = pm.getParam("room").getValue();
        String passMessage = pm.getParam("pass").getValue();
        
        // The id must name the sender's current room, so an admin cannot change another room
        // through this command.
        if(!roomId.equals(chatRoom.getRoomId())){
        	LogItem log = new LogItem(new LoggerAdapter(LOG), "error room id, faled to set passmessage value", 0);
        	LogManager.getInstance().log(log);
        	return;
        }
        
        // Only the exact string "true" enables the flag; "TRUE" or "1" disables it.
        chatRoom.setPassAllMessages(passMessage.equals("true"));
        room.getLogManager().saveRoomFile(chatRoom);
        
        // The original request goes to everyone in the room, so clients learn the new value.
        chatRoom.broadcastPacket(pm, null, null, 0);
        
        // The level-3 entry is skipped when ChatServer.logLevel equals 3.
        if (ChatServer.logLevel != 3) {
			LogItem logItem = new LogItem(new LoggerAdapter(LOG), owner.getNickname() + " set passAllMessage value"
					+ passMessage, 3);
			LogManager.getInstance().log(logItem);
		}
    }

}
