package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * Gives the admin "id" the password "pwd", in Users/admin of server.xml as AddAdminHandler writes
 * it and in its login. The request comes back with result 0, 1 (no such admin) or 2 (error).
 */
public class ChangeAdminPasswordHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(ChangeAdminPasswordHandler.class);

	private static String[] CHANGE_ADMIN_PWD_RESULTS = new String[]
	    {"CHANGE_ADMIN_PWD_SUCCESS","CHANGE_ADMIN_PWD_NOT_EXIST","CHANGE_ADMIN_PWD_ERROR"};

	public final void handle(ClientConnection connection, Object message) {
		Message msg = (Message) message;
		RoomUser user = this.getRoomUser(connection, message);
		if(user==null){
			return;
		}
		int resultCode = 0;
		if(!user.isValid()){
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup room_group = user.getGroup();
		String userName = user.getUserName();
        if (!user.hasPermission()) {
        	LogHub.getInstance().log(new LogEvent(new LogSource(log),
                    "Change admin password, no permission - " + userName, 0));
            return;
        }
        String adminId = msg.getAttribute("id").getValue();
        String pwd = msg.getAttribute("pwd").getValue();
        AccessRule rule = room_group.getAccessRule(adminId);
        if(pwd.length() == 0){
        	resultCode = 2;
        }else if(rule==null){
        	resultCode = 1;
        }else{
        	synchronized (room_group.getLock())
        	{
        		String encodedPwd = ChatServer.util.md5(pwd).toLowerCase();
        		Element admins = room_group.getDocument().getRootElement().getChild("Users").getChild("admin");
        		for (Iterator i = admins.getChildren().iterator(); i.hasNext();) {
        			Element admin = (Element) i.next();
        			if (admin.getAttributeValue("name").equalsIgnoreCase(adminId)) {
        				admin.setAttribute("passwd", encodedPwd);
        				admin.setAttribute("md5", "On");
        			}
        		}
            	if(XmlFile.save(room_group.getDocument(), room_group.getConfigFile())){
            		rule.setPassword(encodedPwd);
            		rule.lock(true);
            	}else{
            		resultCode = 2;
            	}
        	}
        }
        Message reply = msg.clone();
		reply.setAttribute("result", "" + resultCode);
		user.getConnection().send(reply);
		room_group.logAction(userName + "[ip: " + user.getIp() + "] change admin password " + adminId + " -- " + CHANGE_ADMIN_PWD_RESULTS[resultCode]);
	}

}
