package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class ChangeLanguageHandler extends BaseHandler {
    private static final Logger log = Logger.getLogger( ChangeLanguageHandler.class );
    /**
     * Indexed by rt: 0 is success, 1 is error.
     */
    private static String[] msgs = new String[]{"CHANGE_LANG_SUCCESS", "CHANGE_LANG_ERROR"};

    @Override
    public final void handle(ClientConnection connection, Object req) {
        Message msg = (Message) req;

        RoomUser roomUser = getRoomUser(connection, req);
        if (roomUser == null) return;

        if (!roomUser.isActive()) {
        	SessionUtil.disconnect(connection);
        	return;
        }
        
        ChatGroup group = roomUser.getServer();
        String clientName = roomUser.getUserName();
        if (group == null) return;

        if (!roomUser.isAdmin()) {
            LogEvent le = new LogEvent(new LogSource(log), "Change language, no permission - " + clientName, 0);
            LogHub.getInstance().log(le);

            return;
        }

        int rt = 1;
        String lang = msg.getAttribute("l").getValue();
        LanguageEntry langs = group.getLanguageEntry();
        ClientConfig clientConfig = group.getMessageConfig();
        // The read-modify-save of the group settings is done under the settings lock.
        synchronized(group.getLock()) {
            Message settings = clientConfig.getMessageContext();
            settings.getChild("language").setAttribute("value", lang);
            // The in-memory language changes only after the save succeeds. The settings are then
            // read again, so memory matches what was saved.
            if (clientConfig.saveXml(settings)) {
                group.getMessageConfig().setLanguage( lang );
                group.getMessageConfig().reload(false);

                // rt becomes 0 only when the save worked and the language loads. A saved language
                // that cannot be loaded still reports 1.
                Message lm = langs.getLanguage(0, lang, true);
                if (lm != null) {
                    rt = 0;
                }
            }
        }

        // Group servers tell the first registered application with a BEL message. This is skipped
        // when there are no applications or the first one has no connection.
        if (rt == 0 && group.isErcEnabled()) {
            ClientSession[] apps = ChatServer.getBots();

            if (apps.length > 0) {
                ClientSession application = apps[0];
                Message bmsg = new Message("BEL");
                bmsg.setAttribute("gpn", group.getGroupName());
                bmsg.setAttribute("lt", lang);
                Message langMsg = new Message("lang");
                Message lm = langs.getLanguage(3, lang, true);
                langMsg.addChild(lm);
                bmsg.addChild(langMsg);

                if (application.getConnection() != null) {
                    application.send(bmsg);
                }
            }
        }

        // The reply is the request itself plus "r".
        Message gm = msg.clone();
        gm.setAttribute("r", String.valueOf(rt));

        roomUser.getOutput().send(gm);

        group.logAction(roomUser.getUserName() + "[ip: " + roomUser.getIpAddress() + "] change language value -- " + msgs[rt]);
    }
}
