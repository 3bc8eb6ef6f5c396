package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

public class EditWhiteBoardHandler extends BaseHandler
{
  private static final Logger log = Logger.getLogger(EditWhiteBoardHandler.class);
  private static int RESULT_SUCCESS = 0;
  private static int RESULT_ERROR = 1;
  private static int RESULT_NOT_ACTIVE = 2;
  private static String[] resultMessages = { "EDIT_WHITE_BOARD_SUCCESS", "EDIT_WHITE_BOARD_ERROR", "EDIT_WHITE_BOARD_NOT_ACTIVE_MODULE" };

  /**
   * Result codes 0, 1 and 2 index resultMessages. Any exception, including a missing parameter or
   * a non-numeric width or height, gives result 1.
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
      LogHub.getInstance().log(new LogEvent(new LogSource(log), "edit white board module, no permission - " + nickname, 0));
      return;
    }

    int result = RESULT_SUCCESS;
    try {
      if (room.getServerConfig().getLicense().hasWhiteBoard()) {
        String enable = msg.getParam("e").getValue();
        boolean newWhiteBoardEnabled = enable.equals("1");
        String newDrawPermission = msg.getParam("udp").getValue().trim();
        String newModifyPermission = msg.getParam("ump").getValue().trim();
        int newWidth = Integer.parseInt(msg.getParam("w").getValue());
        int newHeight = Integer.parseInt(msg.getParam("h").getValue());
        // Permissions compare case-insensitively. If nothing changed, success is sent without
        // saving.
        if ((room.isEwEnabled() == newWhiteBoardEnabled) && (room.getWudp().equalsIgnoreCase(newDrawPermission)) && (room.getWump().equalsIgnoreCase(newModifyPermission)) && (room.getWw() == newWidth) && (room.getWh() == newHeight))
        {
          result = RESULT_SUCCESS;
        } else {
          synchronized (room.getLock()) {
            Element whiteBoard = room.getDocument().getRootElement().getChild("Modules").getChild("white-board");

            whiteBoard.setAttribute("enable", newWhiteBoardEnabled ? "On" : "Off");
            whiteBoard.setAttribute("userDrawPermission", newDrawPermission);
            whiteBoard.setAttribute("userModifyPermission", newModifyPermission);
            whiteBoard.setAttribute("width", newWidth + "");
            whiteBoard.setAttribute("height", newHeight + "");

            // The in-memory room is updated only after the config file saves.
            if (XmlFile.save(room.getDocument(), room.getConfigPath())) {
              room.setWhiteboardEnabled(newWhiteBoardEnabled);
              room.setUserDrawPermission(newDrawPermission);
              room.setUserModifyPermission(newModifyPermission);
              room.setWhiteboardWidth(newWidth);
              room.setWhiteboardHeight(newHeight);
              result = RESULT_SUCCESS;
            } else {
              // On a failed save, the document is rolled back to the room's current values so the
              // file and memory agree.
              whiteBoard.setAttribute("enable", room.isEwEnabled() ? "On" : "Off");
              whiteBoard.setAttribute("userDrawPermission", room.getWudp());
              whiteBoard.setAttribute("userModifyPermission", room.getWump());
              whiteBoard.setAttribute("width", room.getWw() + "");
              whiteBoard.setAttribute("height", room.getWh() + "");
              result = RESULT_ERROR;
            }
          }
        }
      } else {
        // The module is disabled, so nothing is read or changed.
        result = RESULT_NOT_ACTIVE;
      }
    } catch (Exception e) {
      result = RESULT_ERROR;
    }

    Message reply = msg.clone();
    reply.put("result", result + "");
    user.getConnection().write(reply);
    room.appendLog(user.getNick() + "[ip: " + user.getIp() + "] edit white board module -- " + resultMessages[result]);
  }
}
