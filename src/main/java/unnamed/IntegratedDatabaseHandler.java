package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

//user read database information
public final class IntegratedDatabaseHandler extends BaseHandler {

    private static final Logger logger = Logger.getLogger(IntegratedDatabaseHandler.class);

    public final void handle(ClientConnection connection, Object obj) {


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


        if (user.isAdmin()) {

            // Mode 1 is Mysql.xml, 2 Oracle.xml, 3 CommonDB.xml, 4 the auth-url element of the
            // config, and 5 ODBC.xml. Any other value becomes 0, and that reply carries no child.
            int mode = 0;
            try{
                mode = Integer.parseInt(message.getAttribute("mode").getValue());
            }catch(Exception e){
                //an invalid mode keeps 0
            }

            Element rootElement = null;
            if(mode==ChatServer.dbTypeMysql){
                rootElement = room.databases.mysql.getDocument().getRootElement();
            }else if(mode==ChatServer.dbTypeOracle){
                rootElement = room.databases.oracle.getDocument().getRootElement();
            }else if(mode==ChatServer.dbTypeCommon) {
                rootElement = room.databases.common.getDocument().getRootElement();
            }else if(mode==ChatServer.dbTypeOdbc) {
                rootElement = room.databases.odbc.getDocument().getRootElement();
            }else if(mode==ChatServer.dbTypeUrl) {
                // If the config has no auth-url child, getChild returns null and the reply carries
                // no child.
                rootElement = room.getConfigDocument().getRootElement().getChild("auth-url");
            }else{
                mode =0;
            }



            Message result = new Message("RequestIDB");
            result.setAttribute("mode",String.valueOf(mode));

            if(rootElement!=null){

                //prepare the element and convert it to a message
                XmlFile.normalize(rootElement);
                Message msg = AppContext.getInstance().getXmlConverter().toMessage(rootElement);
                result.addChild(msg);
            }

            // send the reply
            user.getConnection().write(result);
            // databaseTypes needs an entry for every mode string, including "0". A missing entry
            // throws here, after the reply has been written.
            room.log(user.getNick() + "[ip: " + user.getIp() + "] request integrated database mode -- " + ChatServer.databaseTypes.get(String.valueOf(mode)).toString());


        } else {
            LogHub.getInstance().log(new LogEvent(new LogSource(logger), "Request integrated database , no permission - " + nick, 0));
        }


    }
}
