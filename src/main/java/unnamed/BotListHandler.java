package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class BotListHandler extends BaseHandler{

    private static final Logger logger = Logger.getLogger(BotListHandler.class);

    public final void handle(ClientConnection connection, Object obj) {

        // With license type 3 the request is dropped: no reply and no log.
        if(ChatServer.getLicenseManager().getLicense().getType() == 3){
            return;
        }

        Message message = (Message) obj;

        RoomUser user = getUser(connection, obj);
        if (user == null) {
            return;
        }
        if (!user.isAuthenticated()) {
            SessionUtil.disconnect(connection);
            return;
        }

        ChatGroup room = user.getRoom();
        String nick = user.getNick();
        // Non-admins get no reply, only a log entry. Admins get a reply only while the bot list is
        // enabled.
        if (user.isAdmin()) {
            if(room.isErcEnabled()){
                // The reply is the request's clone, passed through describeBots.
                Message msg = message.clone();
                msg = ChatServer.describeBots(msg);
                user.getConnection().write(msg);
            }
        } else {
            LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Request bot list, no permission - " + nick, 0));
        }

    }


}
