package unnamed;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

/**
 * The counterpart of AddAdminHandler: the admin "id" leaves Users/admin in server.xml and loses its
 * login. Result 0 goes to all the group's users, 1 (no such admin) and 2 (error) to the sender.
 */
public class RemoveAdminHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(RemoveAdminHandler.class);

	private static String[] REMOVE_ADMIN_RESULTS = new String[]
	    {"REMOVE_ADMIN_SUCCESS","REMOVE_ADMIN_NOT_EXIST","REMOVE_ADMIN_ERROR"};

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
		ChatGroup group = user.getGroup();
		String userName = user.getUserName();
        if (!user.hasPermission()) {
        	LogHub.getInstance().log(new LogEvent(new LogSource(log),
                    "Remove admin, no permission - " + userName, 0));
            return;
        }
        String adminId = msg.getAttribute("id").getValue();
        if(group.getAccessRule(adminId)==null){
        	resultCode = 1;
        }else{
        	synchronized (group.getLock())
        	{
        		Element admins = group.getDocument().getRootElement().getChild("Users").getChild("admin");
        		Element admin = null;
        		for (Iterator i = admins.getChildren().iterator(); i.hasNext();) {
        			Element e = (Element) i.next();
        			if (e.getAttributeValue("name").equalsIgnoreCase(adminId)) {
        				admin = e;
        			}
        		}
        		int index = admins.indexOf(admin);
        		admins.removeContent(admin);
            	if(XmlFile.save(group.getDocument(), group.getConfigFile())){
            		group.removeAccessRule(adminId);
            	}else{
            		admins.addContent(index, admin);
            		resultCode = 2;
            	}
        	}
        }
        Message reply = msg.clone();
		reply.setAttribute("result", "" + resultCode);
		if(resultCode == 0)
			group.broadcaster.broadcast(reply);
		else
			user.getConnection().send(reply);
		group.logAction(userName + "[ip: " + user.getIp() + "] remove admin " + adminId + " -- " + REMOVE_ADMIN_RESULTS[resultCode]);
	}

}
