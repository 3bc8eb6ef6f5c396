package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * The rooms' robot messages: every second, each room of a started group whose robot messages are
 * on (the group's switch and the room's), and whose interval (in seconds) has passed since its
 * last one, gets the next message of its rotation, pushed as "RobotMessage" in the form
 * systemmessage.api sends.
 */
public class HeartbeatThread extends Thread {
	private static final Logger logger = Logger.getLogger(HeartbeatThread.class);

	public HeartbeatThread() {
		super();
		setName("Heartbeat Thread");
	}

	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(1000L);
				long now = System.currentTimeMillis();
				for (ChatGroup group : ChatGroup.getAllGroups()) {
					for (ChatRoom room : group.getRooms()) {
						RobotMessageConfig robot = room.getRobotMessages();
						if (group.isRobotMessageEnabled() && robot.isEnabled() && now - robot.getLastSent() >= robot.getInterval() * 1000L) {
							robot.setLastSent(now);
							RobotMessageItem item = robot.nextMessage();
							if (item != null) {
								Message message = new Message("RobotMessage");
								message.put("msg", item.getText());
								message.put("b", item.isBold() ? "1" : "0");
								message.put("u", item.isUnderline() ? "1" : "0");
								message.put("i", item.isItalic() ? "1" : "0");
								message.put("c", item.getColor());
								message.put("s", String.valueOf(item.getSize()));
								room.broadcastPacket(message, null, null, 0);
							}
						}
					}
				}
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Heartbeat error:" + e, 2));
			}
		}
	}
}
