package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class RoomMonitorHandler extends BaseHandler {

    private static final Logger logger = Logger.getLogger(RoomMonitorHandler.class);

    public final void handle(ClientConnection connection, Object obj) {

        Message message = (Message) obj;
        RoomUser user = getUser(connection, obj);
        if (user == null) {
            return;
        }

        String nick = user.getNick();
        if (user.isAdmin()) {
            ChatGroup group = user.getRoom();
            // An unknown "rid" ends the request without a reply.
            ChatRoom room = group.getChatRoom(message.getAttribute("rid").getValue());
            if (room == null)
                return;
            // The reply echoes the request with the room's current event state appended.
            Message result = message.clone();
            result.addChild(room.getRoomEvents().getState());

            user.getConnection().write(result);
        } else {
            LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Request room monitor, no permission - " + nick, 0));
        }
    }
}
