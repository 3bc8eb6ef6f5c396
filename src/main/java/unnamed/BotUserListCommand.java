/*
 * Answers a bot's request for the users behind a named monitor. The bot is looked up by the "t"
 * and "a" params and must be registered on the sending connection. The request is then cloned, and
 * a bot message is added for every non-fake user in each active broadcaster's chat room whose
 * server has ERC enabled. The reply is tagged with a server name under "gpn" and written back to
 * the same connection.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;
import com.alsara.jchat.ChatServer;

public class BotUserListCommand implements ActionHandler {
    
    private final Logger LOG = Logger.getLogger(BotUserListCommand.class);
    
    public final void handle(ClientConnection connection, Object message) {
        Message request = (Message) message;
        // A non-numeric "t" throws NumberFormatException out of handle.
        ClientSession client = ChatServer.findBot(
                Integer.parseInt(request.getParam("t").getValue()), request.getParam("a").getValue());
        // The request is refused when no bot matches or the bot belongs to another connection;
        // this is only logged, and no reply is sent.
        if (client == null || !client.getConnection().equals(connection)) {
            LogItem log = new LogItem(new LoggerAdapter(LOG), "Invalid bot message -- request user list, connection close",
                    0);
            LogManager.getInstance().log(log);
            return;
        }
        String monitorName = request.getParam("msgr").getValue();
        Message response = request.clone();
        Room monitor = client.findMonitor(monitorName);
        if (monitor != null) {
            Broadcaster[] broadcasters = monitor.getMembers();
            for (int i = 0; i < broadcasters.length; i++) {
                Broadcaster broadcaster = broadcasters[i];
                if (broadcaster.getRoom().getServer().isErcEnabled() && broadcaster.isActive()) {
                    ChatRoom chatRoom = broadcaster.getRoom();
                    RoomUser[] users = chatRoom.getUsers();
                    for (int i1 = 0; i1 < users.length; i1++) {
                        RoomUser user = users[i1];
                        if (!user.isFake()) {
                            try {
                                Message botMessage = user.getBotMessage();
                                // Exceptions from getBotMessage are swallowed, so one failing user
                                // does not stop the rest of the list.
                                if (botMessage != null) response.add(botMessage);
                            } catch (Exception ex) {}
                        }
                    }
                }
            }
            // The name comes from the first member's server, so the monitor needs at least one
            // member; an empty array throws ArrayIndexOutOfBoundsException.
            response.put("gpn", monitor.getMembers()[0].getRoom().getServer().getName());
        } else {
            // Used when the bot has no monitor under the requested "msgr" name.
            response.put("gpn", "default");
        }
        
        connection.write(response);
    }

}
