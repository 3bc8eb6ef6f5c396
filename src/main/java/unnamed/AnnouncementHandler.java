package unnamed;

import java.net.URLDecoder;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class AnnouncementHandler extends BaseHandler
{
  private static final Logger log = Logger.getLogger(AnnouncementHandler.class);

  public final void handle(ClientConnection conn, Object msgObj)
  {
    Message msg = (Message)msgObj;

    RoomUser user = resolveUser(conn, msgObj);
    if (user == null)
      return;
    if (!user.isLoggedIn()) {
      SessionUtil.disconnect(conn);
      return;
    }

    ChatGroup room = user.getRoom();

    if (!user.hasPermission()) {
      LogHub.getInstance().log(new LogEvent(new LogSource(log), "not admin, can't announcement to all", 0));
      return;
    }

    String nickname = user.getNick();

    // The sender's nick is put on the message before broadcasting, so recipients see who sent it.
    msg.put("userid", nickname);

    room.broadcaster.broadcast(msg);
    // Broadcast has already happened, so a missing or undecodable "msg" only affects the log line.
    try
    {
      String contents = msg.getParam("msg").getValue();
      String decodedContents = URLDecoder.decode(contents, "UTF-8");

      room.appendLog(nickname + "[ip: " + user.getIp() + "] annoucement message:" + decodedContents);
    } catch (Exception e) {
      if (ChatServer.logLevel != 3) LogHub.getInstance().log(new LogEvent(new LogSource(log), e, 3));
    }
  }
}
