package unnamed;

import java.io.File;

import com.alsara.jchat.ChatServer;

/**
 * StopGroupAPI: takes started group g out of service. result: stopGroupMessages (1 stopped, 2 no
 * such group, 3 failed, 4 not started).
 */
public class StopGroupHandler extends HostingApiHandler {
	public StopGroupHandler() {
		super("g", "stop group", GroupManager.stopGroupMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		ChatGroup room = ChatGroup.findGroup(group);
		if (room == null) {
			return new File(ChatServer.groupsPath, group).isDirectory() ? 4 : 2;
		}
		try {
			room.stop();
			return 1;
		} catch (Exception e) {
			return 3;
		}
	}
}
