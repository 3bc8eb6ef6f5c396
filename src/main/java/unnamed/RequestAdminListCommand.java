/*
 * Sends a server-admin requester a "RequestAdminList" message with one "u" child, carrying "id",
 * for each access rule in the group's admin list, then records the request in the group log. Users
 * who are not logged in are disconnected, and non-admins are logged without a reply.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogItem;
import com.alsara.core.util.LogManager;
import com.alsara.core.util.LoggerAdapter;

public class RequestAdminListCommand extends BaseHandler {

    private static final Logger LOG = org.apache.log4j.Logger.getLogger(RequestAdminListCommand.class);
    
    public final void handle(ClientConnection connection, Object message) {
        RoomUser admin = getUser(connection, message);
        if (admin == null) return;
        if (!admin.isLoggedIn()) {
            SessionUtil.disconnect(connection);
            return;
        }
        
        if (!admin.isAdmin()){
            LogManager.getInstance().log(new LogItem(new LoggerAdapter(LOG),"RequestAdminList, no permission - " + admin.getNickname(), 0));
            return;
        }
        
        ChatGroup room = admin.getRoom();
        Message response = new Message("RequestAdminList");
        
        // An empty admin list still produces a reply, with no children.
        AccessRule[] list = room.getAdmins();
        for (int i = 0; i < list.length; i++) {
            Message adminMessage = new Message("u");
            adminMessage.put("id", list[i].getName());
            response.add(adminMessage);
        }
        // Written to the admin's registered connection rather than to the connection argument.
        admin.getConnection().write(response);
        
        //write to user's log
        room.log(admin.getNickname() + "[ip: " + admin.getIp() + "] request admin list");
    }

}
