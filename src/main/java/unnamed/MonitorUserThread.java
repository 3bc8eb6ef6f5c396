package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class MonitorUserThread extends Thread
{
  private static final Logger log = Logger.getLogger(MonitorUserThread.class);
	public MonitorUserThread() {
		setName("MonitorUser Thread");
	}
	@Override
	public void run() {
		// Runs once a minute until interrupted. It refreshes each user's idle flag, drops users
		// whose last ping is too old, and flushes and saves every room.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				sleep(60000);
				RoomUser[] users = RoomUser.getAllUsers();
				long current = System.currentTimeMillis();
				for (RoomUser u : users) {
					if (u != null) {
						long lastPing = u.getLastPing();

						u.setIdleFlag(current - u.getLastActivity() > ChatServer.userIdleTimeout * 1000 ? "1" : "0");

						// The timeouts are in seconds. A userTimeout of 120 drops a user after
						// 120000 ms without a ping.
						boolean isTimeout = current - lastPing > ChatServer.userTimeout * 1000;
						if (isTimeout) {
							if (ChatServer.logLevel != 3) LogHub.getInstance().log(new LogEvent(new LogSource(log), "Ping time out, kill the connection:" + u.getNick(), 3));
							SessionUtil.disconnect(u.getConnection());
						}
					}
				}
				ChatGroup[] rooms = ChatGroup.getAllGroups();
				int length = rooms.length;
				for (int i = 0; i < length; i++) { ChatGroup r = rooms[i];
					r.getLogManager().flush();
					r.refresh();
					r.saveState();
				}
			} catch (Exception e) {
				// Restoring the interrupt flag lets the while condition end the loop. An exception
				// from any user or room ends that whole minute's pass.
				if ((e instanceof InterruptedException))
					Thread.currentThread().interrupt();
				LogHub.getInstance().log(new LogEvent(new LogSource(log), "MonitorUser error: " + e, 2));
			}
		}
	}
}
