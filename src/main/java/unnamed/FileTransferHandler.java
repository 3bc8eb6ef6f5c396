package unnamed;

import java.util.List;

import org.apache.log4j.Logger;

public class FileTransferHandler extends BaseHandler {
    static {
        Logger.getLogger(FileTransferHandler.class);
    }
    
    /**
     * Forwards one copy of the message to every user named in the "to" children, and does nothing
     * when the group's file transfer is off. Each recipient gets the full "to" list.
     */
    public final void handle(ClientConnection connection, Object message) {
        RoomUser roomUser;
        Message msg = (Message) message;
        
        roomUser = getRoomUser(connection, message);
        if (roomUser == null) return;
        
        ChatGroup room = roomUser.getServer();
        if (room == null) return;
        
        if (!roomUser.isActive()) {
        	SessionUtil.disconnect(connection);
        	return;
        }
        
        if (!room.getFileTransferInfo().isEnabled()) {
            return;
        }
        
        Message cpMessage = msg.clone();
        Message tos = msg.getChild("to");
        List<Message> toers = tos.getChildren();
        
        for (Message m : toers) {
            String un = m.getAttribute("n").getValue();
            RoomUser ru = room.findUser(un);
            ru.getOutput().send(cpMessage);
        }
    }
}
