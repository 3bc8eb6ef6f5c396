package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

//user editing buddy-list module
public class EditBuddyListHandler extends BaseHandler{

    private static final Logger logger = Logger.getLogger(EditBuddyListHandler.class);

    /**
     * These codes index RESULT_MESSAGES, so the two must stay in the same order.
     */
    private static int SUCCESS = 0;
    private static int ERROR = 1;
    private static int NOT_ACTIVE_MODULE = 2;

    private static String[] RESULT_MESSAGES = new String[]{
        "EDIT_BUDDY_LIST_SUCCESS",
        "EDIT_BUDDY_LIST_ERROR",
    	"EDIT_BUDDY_LIST_NOT_ACTIVE_MODULE"
    };

    public final void handle(ClientConnection connection, Object obj){


        Message message = (Message) obj;

        RoomUser user = getUser(connection, obj);
        if(user == null) {
            return;
        }
        if (!user.isAuthenticated()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room = user.getRoom();
        String nick = user.getNick();
        // A request that changes nothing stays SUCCESS without writing the file.
        int errorCode = SUCCESS;
        if (user.isAdmin()) {
            try {
                if(room.getServerConfig().getLicense().hasBuddyList()){
                    //get the new setting that user send
                    boolean enable = message.getAttribute("e").getValue().equals("1")?true:false;
                    //if there is no setting changes, we don't change setting either.
                    if(room.isBuddyListEnabled()!=enable) {
                        //change the record in the config file
                        synchronized (room.getConfigLock()) {
                            // The document change, the save and any revert all happen under the
                            // config lock, so concurrent edits cannot interleave with this save.
                            Element eElement = room.getConfigDocument().getRootElement().getChild("Modules").getChild("buddy-list");
                            eElement.setAttribute("enable",(enable?"On":"Off"));

                            // The in-memory flag changes only after the file is saved, so memory
                            // and file agree.
                            boolean result = XmlFile.save(room.getConfigDocument(),room.getConfigFile());
                            if (result) {
                                room.setBuddyListEnabled(enable);
                            } else {
                                //revert the file settings
                                eElement.setAttribute("enable",(room.isBuddyListEnabled()?"On":"Off"));
                                // The revert above reads isBuddyListEnabled(), which still holds
                                // the old value because the setter ran only on success.
                                errorCode = ERROR;
                            }
                        }
                    }
                }else{
                	errorCode = NOT_ACTIVE_MODULE;
                }
            } catch (Exception e) {
                // Any exception, such as a missing "e" attribute or a missing Modules/buddy-list
                // element, is reported as ERROR.
                errorCode = ERROR;
            }

            //return to the admin client setting result
            Message result = message.clone();
            // The reply echoes the request with result 0, 1 or 2.
            result.setAttribute("result",String.valueOf(errorCode));
            user.getConnection().write(result);
            room.log(user.getNick()+ "[ip: " + user.getIp() + "] edit buddy list module -- " + RESULT_MESSAGES[errorCode]);
        } else {
            LogHub.getInstance().log(new LogEvent(new LogSource(logger), "edit buddy list module, no permission - " + nick, 0));
        }

    }

}
