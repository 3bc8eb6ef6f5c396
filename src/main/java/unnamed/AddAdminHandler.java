/*
 * Handles a request from a room user to add a new group admin. It resolves the sender through
 * BaseHandler, disconnects invalid users and drops users without permission, then checks the
 * password and any existing access rule. Under the group lock it appends a user element to the
 * group's XML document, saves it and, only if the save works, registers the admin in memory. The
 * reply goes to the whole group on success or to the sender alone otherwise, and every outcome
 * that reaches the end is written to the group's action log.
 */
package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

public class AddAdminHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(AddAdminHandler.class);

	/**
	 * Log text indexed by resultCode: 0 success, 1 id already has an access rule, 2 empty password
	 * or failed save.
	 */
	private static String[] ADD_ADMIN_RESULTS = new String[]
	    {"ADD_ADMIN_SUCCESS","ADD_ADMIN_ALREADY_EXIST",
	     "ADD_ADMIN_ERROR","ADD_ADMIN_USERID_ALREADY_EXIST"};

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
        // Permission failures get no reply and no action-log entry, only a LogHub event.
        if (!user.hasPermission()) {
        	LogHub.getInstance().log(new LogEvent(new LogSource(log),
                    "Add admin, no permission - " + userName, 0));
            return;
        }
        String adminId = msg.getAttribute("id").getValue();
        String pwd = msg.getAttribute("pwd").getValue();
        // An empty password is checked before the duplicate check, so an existing id with an empty
        // password yields 2, not 1.
        if(pwd.length() == 0){
        	resultCode = 2;
        }else if(room_group.getAccessRule(adminId)!=null){
        	resultCode = 1;
        }else{
        	// The group lock keeps the XML change, the save and the in-memory registration
        	// together, so two concurrent adds don't interleave on the same document.
        	synchronized (room_group.getLock())
        	{
        		Element admins = room_group.getDocument().getRootElement().getChild("Users").getChild("admin");

        		Element admin = new Element("user");
        		admin.setAttribute("name", adminId);
        		// The lowercased digest is used both in the XML and in the AccessRule, so both
        		// hold the same string.
        		String encodedPwd = ChatServer.util.md5(pwd).toLowerCase();
        		admin.setAttribute("passwd", encodedPwd);
        		admin.setAttribute("md5", "On");
        		admins.addContent(admin);
        		boolean isSave = false;
            	isSave = XmlFile.save(room_group.getDocument(), room_group.getConfigFile());
            	if(isSave){
            		room_group.addAccessRule(new AccessRule(adminId, encodedPwd, true));
            		room_group.addReservedName(adminId);
            		resultCode = 0;
            	}else{
            		// A failed save removes the element again, so the in-memory document doesn't
            		// hold an admin that was never written to the config file.
            		admins.removeContent(admin);
            		resultCode = 2;
            	}
        	}

        }
        Message reply = msg.clone();
		reply.setAttribute("result", "" + resultCode);
		// Only a success is broadcast to the group; other results go to the requester, and send
		// exceptions are ignored so logging still happens.
		if(resultCode == 0)
			room_group.broadcaster.broadcast(reply);
		else{
			try{
				user.getConnection().send(reply);
			}catch(Exception ex){}
		}
		String message2 = user.getUserName() + "[ip: " + user.getIp() + "] add admin " + adminId + " -- " + AddAdminHandler.ADD_ADMIN_RESULTS[resultCode];
		room_group.logAction(message2);
	}

}
