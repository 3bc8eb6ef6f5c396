package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

public class EditLogoSettingHandler extends BaseHandler
{
  private static final Logger log = Logger.getLogger(EditLogoSettingHandler.class);
  private static String[] resultMessages = { "EDIT_LOGO_SETTING_SUCCESS", "EDIT_LOGO_SETTING_ERROR" };

  /**
   * Handles a request to change the room logo. The new values are written to the room's XML config
   * first, and the in-memory room is updated only after the save succeeds.
   */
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
    String nickname = user.getNick();

    if (!user.hasPermission()) {
      LogHub.getInstance().log(new LogEvent(new LogSource(log), "Edit logo setting, no permission - " + nickname, 0));
      return;
    }

    int result = 0;
    String oldLogoHref = room.getLlUrl();
    String oldLogoSrc = room.getLsrc();
    String newLogoHref = oldLogoHref;
    String newLogoSrc = oldLogoSrc;

    // A missing parameter keeps that part of the logo as it is now, so the client can send just
    // one of the two.
    if (msg.getParam("llurl") != null) {
      newLogoHref = msg.getParam("llurl").getValue();
    }
    if (msg.getParam("lsrc") != null) {
      newLogoSrc = msg.getParam("lsrc").getValue();
    }

    synchronized (room.getLock()) {
      Element logo = room.getDocument().getRootElement().getChild("logo");
      logo.getAttribute("href").setValue(newLogoHref);
      logo.getAttribute("src").setValue(newLogoSrc);
      // If the save fails, the room keeps its old values and result 1 is sent back. Result also
      // indexes resultMessages, so it must stay 0 or 1.
      if (XmlFile.save(room.getDocument(), room.getConfigPath())) {
        room.setLogoHref(newLogoHref);
        room.setLogoSrc(newLogoSrc);
      } else {
    	logo.getAttribute("href").setValue(room.getLlUrl());
        logo.getAttribute("src").setValue(room.getLsrc());
        result = 1;
      }
    }

    Message reply = msg.clone();
    reply.put("result", result + "");
    user.getConnection().write(reply);
    room.appendLog(user.getNick() + "[ip: " + user.getIp() + "] edit logo setting -- " + resultMessages[result]);
  }
}
