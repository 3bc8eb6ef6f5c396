package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

/**
 * The writing counterpart of RobotMessageHandler (RequestRobotMessage), in the same form: the
 * module switch "enable" (On/Off) goes to robot-message in server.xml; the "message" texts, sent
 * every "interval" seconds, become the robot messages of the rooms in "activerooms" ("*" for all),
 * which are stored with their rooms, and the other rooms' are switched off, as the group's start
 * sets them. The request comes back with result 0 or 1 (error).
 */
public class UpdateRobotMessageHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(UpdateRobotMessageHandler.class);

	private static String[] RESULT_MESSAGES = { "UPDATE_ROBOT_MESSAGE_SUCCESS", "UPDATE_ROBOT_MESSAGE_ERROR" };

	public final void handle(ClientConnection connection, Object obj) {
		Message msg = (Message) obj;
		RoomUser user = getUser(connection, obj);
		if (user == null) {
			return;
		}
		if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup group = user.getRoom();
		if (!user.hasPermission()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "update robot message, no permission - " + user.getNick(), 0));
			return;
		}
		int result = 0;
		try {
			boolean enable = msg.getAttribute("enable").getValue().equalsIgnoreCase("On");
			int interval = Math.max(1, Integer.parseInt(msg.getAttribute("interval").getValue()));
			String activeRooms = msg.getAttribute("activerooms").getValue();
			CopyOnWriteArrayList list = new CopyOnWriteArrayList();
			for (Message message : msg.getChildren()) {
				list.add(new RobotMessageItem(message.getText()));
			}
			synchronized (group.getLock()) {
				Element robotMessage = group.getDocument().getRootElement().getChild("robot-message");
				robotMessage.setAttribute("enable", enable ? "On" : "Off");
				if (XmlFile.save(group.getDocument(), group.getConfigPath())) {
					group.setRobotMessageEnabled(enable);
				} else {
					robotMessage.setAttribute("enable", group.isRobotMessageEnabled() ? "On" : "Off");
					result = 1;
				}
			}
			List active = Arrays.asList(activeRooms.split(","));
			ChatRoom[] rooms = group.getRooms();
			for (int i = 0; result == 0 && i < rooms.length; i++) {
				boolean on = activeRooms.equals("*") || active.contains(rooms[i].getRoomId()) || active.contains(rooms[i].getRoomName());
				rooms[i].setQueue(new RobotMessageConfig(interval, list, on));
				group.getLogManager().saveRoomFile(rooms[i]);
			}
		} catch (Exception e) {
			result = 1;
		}
		Message reply = msg.clone();
		reply.setAttribute("result", String.valueOf(result));
		user.getConnection().write(reply);
		group.log(user.getNick() + "[ip: " + user.getIp() + "] update robot message -- " + RESULT_MESSAGES[result]);
	}
}
