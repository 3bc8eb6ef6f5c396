/*
 * Handles a room-ordering request: an invalid sender is disconnected, one without permission gets
 * a log event and no reply, and otherwise the "rl" attribute goes to the group's log manager and a
 * copy of the request returns with an "r" code.
 */
package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public final class SortRoomsHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(SortRoomsHandler.class);
	private static int ROLE_EXISTS = 0;
	private static int ROLE_NEW = 1;

	public final void handle(ClientConnection connection, Object message) {
            Message msg = (Message) message;
            RoomUser user = this.getRoomUser(connection, message);
            // A null user ends handling silently, with no reply and no disconnect.
            if (user == null) {
                return;
            }
            if (!user.isValid()) {
                SessionUtil.disconnect(connection);
                return;
            }
            ChatGroup roomGroup = user.getGroup();
            String userName = user.getUserName();
            if (!user.hasPermission()) {
                LogHub.getInstance().log(new LogEvent(new LogSource(log),
                        "Add admin, no permission - " + userName, 0));
                return;
            }
            int roleId = 0;
            String role = msg.getAttribute("rl").getValue();
            // "r" stays 0 when applyRoomOrder returns true and becomes 1 when it returns false.
            if (!roomGroup.getLogManager().applyRoomOrder(role, false)) {
                roleId = SortRoomsHandler.ROLE_NEW;
            }
            Message reply = msg.clone();
            reply.setAttribute("r", "" + roleId);
            user.getConnection().send(reply);
        }
}
