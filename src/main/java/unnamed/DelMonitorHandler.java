package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public final class DelMonitorHandler
  implements ActionHandler
{
  private final Logger log = Logger.getLogger(BotMessageHandler.class);

  public final void handle(ClientConnection conn, Object msgObj)
  {
    Message msg = (Message)msgObj;
    // Integer.parseInt throws on a missing or non-numeric "t", and that exception leaves this
    // method.
    ClientSession client = ChatServer.findBot(Integer.parseInt(msg.getParam("t").getValue()), msg.getParam("a").getValue());
    // The application must exist and belong to the connection that sent this message.
    if ((client == null) || (!client.getConnection().equals(conn))) {
      LogHub.getInstance().log(new LogEvent(new LogSource(this.log), "Invalid bot message -- del monitor, connection close", 0));
      return;
    }

    String monitoredRoomId = msg.getParam("msgr").getValue();
    Room monitoredRoom = client.findMonitor(monitoredRoomId);
    if (monitoredRoom != null) {
      // The registry is the store of the first member's group. A room with no members gets a new
      // FileDataStore instead.
      if (monitoredRoom.getMembers().length > 0)
        client.removeMonitor(monitoredRoom, monitoredRoom.getMembers()[0].getOwner().getServer().getLogManager());
      else
        client.removeMonitor(monitoredRoom, new FileDataStore());
    }
  }
}
