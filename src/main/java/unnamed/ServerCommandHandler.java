/*
 * Executes administrative server API commands sent as a single Message whose type param picks the
 * action. handle reads group, type and api_pwd and runs start_group and list_groups straight away.
 * For any other command it finds the group and requires the group's server API to be enabled, the
 * caller's address to match an allowed entry and the password to match, then dispatches on type.
 * Helpers build or edit rooms and broadcast announcements. replyResult writes a Command message
 * carrying type and result, while reply only logs the text and closes the connection after
 * flushing.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

import org.apache.log4j.Logger;

/**
 * This class executes server API commands.
 */
public class ServerCommandHandler implements ActionHandler {

    /**
     * Shared source for the LogHub events written by reply and by the error paths.
     */
    private static Logger	 logger=Logger.getLogger(ServerCommandHandler.class);
	
    /**
     * Each branch returns after a reply that closes the connection, so one command runs per
     * connection. Any exception that escapes a branch is logged at level 2 with the whole packet,
     * and the connection is then closed with code 0.
     */
    public final void handle(ClientConnection connection, Object inData) {
        Message inPacket = (Message)inData;
        try {
        	  // Outside modes 2 and 3 the group param is never read, and every command targets the
        	  // group named default.
        	  String groupName = "default";
        	  if (ChatServer.getServerConfig().getSettings().getMode() == 2 || ChatServer.getServerConfig().getSettings().getMode() == 3) {
        		  groupName = inPacket.getParam("group").getValue();
        	  }
            // The type is lowercased, so START_GROUP and start_group match alike. type and api_pwd
            // must both be present here, because getValue on a missing param throws into the outer
            // catch, which logs the error and closes the connection.
            String commandType = inPacket.getParam("type").getValue().toLowerCase();
            String apiPaswd = inPacket.getParam("api_pwd").getValue();
	          InetAddress ipAddress=connection.getRemoteAddress();	
	          // start_group and list_groups run before the group lookup, address and password
	          // checks below. startGroup is given the caller's address and password itself, and
	          // its numeric result is sent back as the result.
	          if (commandType.equals("start_group")) {
	          	int result=ChatGroupManager.startGroup(groupName, ipAddress, apiPaswd);
	          	replyResult("Start Group "+groupName,connection,result+"","start_group");
	          	return;          	
	          }
	          if (commandType.equals("list_groups")) {
	          	listGroups(connection,"list_groups");
	          	return;
	          }
	          
            // Look up the group
	          ChatGroup group;
	          // An unknown group ends the command with only a logged reply; no Command message is
	          // written, so the caller sees the connection close without a result.
	          if ((group = ChatGroup.findGroup(groupName)) == null) {
	            reply("Server Command Failed , default group is not exist", connection);
	            return;           
	          }	          
	          if (!group.isServerApiEnabled()) {
	          	reply("Server Command Failed , ServerAPI Module disalbed", connection);
	          	return;
	          }
	          // Allow-list scan: a "*" entry admits any address, and other entries are resolved
	          // with InetAddress.getByName and compared to the caller, stopping at the first
	          // match. An entry that cannot be resolved ends the command at once, even if a later
	          // entry would have matched; with entries bad-host then "*", the scan never reaches
	          // "*".
	          boolean isFindedIpAddress=false;
	          String[] aList=group.getAllowedIps();
	          for (int i=0;i<aList.length;i++) {
	          	String addr=aList[i];
	          	if (addr.equals("*")) {
	          		isFindedIpAddress=true;
	          		break;
	          	}	          	
	          	try {
	          		if (ipAddress.equals(InetAddress.getByName(addr))) {
		          		isFindedIpAddress=true;
		          		break;
		        }
	          	}catch(UnknownHostException u) {
	          		reply("Server Command Failed , error ip address: "+ipAddress.getHostName(), connection);
		            return;
	          	}
	          }
	          
	          if (!isFindedIpAddress) {
	          	reply("Server Command Failed , error ip address: "+ipAddress.getHostName(), connection);
	            return;	
	          }
	          if (inPacket.getParam("api_pwd") == null) {
            	  reply("Server Command Failed , no password", connection);
                  return;
            }
	          // The password must equal the group's server password exactly, case included.
	          if (!apiPaswd.equals(group.getServerPassword())) {
	          	reply("Server Command Failed , error password", connection);
	          	return;
	          }
	          if (inPacket.getParam("type") == null) {
	          	reply("Server Command Failed , no command type", connection);
	          	return;
	          }
	          // broadcast_all_group passes the checks against this one group but then announces to
	          // every group.
	          if (commandType.equals("broadcast_all_group")) {
	          	broadcastToAll(inPacket,connection);
	          	return;
	          }
	          // In modes 2 and 3 the group is looked up again by name; a missing group here gets
	          // result -1 with the requested type.
	          if (ChatServer.getServerConfig().getSettings().getMode() == 2  || ChatServer.getServerConfig().getSettings().getMode() == 3) {
	        	  if (!ChatGroup.isGroupExists(groupName)) {
		          	replyResult("Server Command Failed , group name is not exist: "+groupName, connection,"-1",commandType);
		          	return;
		      }
		      group = ChatGroup.findGroup(groupName);
	          }
	          // add_room writes its own reply. edit_room returns 0 on success or 2 on any failure,
	          // and that number becomes the result.
	          if (commandType.equals("add_room")) {
	            addRoom(group, inPacket, connection);
	            return;
	          }
	          
	          if (commandType.equals("edit_room")) {
	            int result = editRoom(group, inPacket);
	            replyResult("edit room " , connection, result + "", commandType);
	            return;
	          }
            
	          // del_room needs room_id. An unknown id and a refused delete both give -1, success
	          // gives 0, and a missing room_id lands in the catch as a format error.
	          if (commandType.equals("del_room")) {
	          	try {
	          		String roomid=inPacket.getParam("room_id").getValue();
		            ChatRoom room=group.findRoom(roomid);
		            if (room == null) {
		              replyResult("del room command error, roomid is not exist -- " + roomid, connection,"-1","del_room");
		              return;	
		            }
		            if (!group.deleteRoom(roomid)) {
		              replyResult("del room command error -- " + roomid, connection,"-1","del_room");
		              return;
		            }
		            replyResult("del room command success -- "+roomid,connection,"0","del_room");
	          	}catch(Exception e) {
	          		replyResult("del room command format error",connection,"-1","del_room");
	          		return;
	          	}
	            return;	
	          }
            
	          // dest_uid must name a user the group currently finds online. Every other param read
	          // below is required, so any missing one turns the command into a -1 format error
	          // before anything is sent.
	          if (commandType.equals("private_message")) {
	          	try {	          		
	          		String destUid=inPacket.getParam("dest_uid").getValue();
            		RoomUser room_user=group.findUser(destUid);
            		if (room_user == null) {
            			replyResult("privateMessage command error, "+destUid+" not online now",connection,"-1","private_message");
            			return;
            		}
            		String messaeg=inPacket.getParam("msg").getValue();						
					String face_no=inPacket.getParam("emotion").getValue();
					String owner_uid=inPacket.getParam("owner_uid").getValue();
					String owner_nick=inPacket.getParam("owner_nick").getValue();
					String b=inPacket.getParam("b").getValue();
					String i=inPacket.getParam("i").getValue();
					String u=inPacket.getParam("u").getValue();
					String color=inPacket.getParam("color").getValue();
					Message m=new Message("TalkMsg");
					m.put("msg",messaeg);
					m.put("avatar",face_no);
					m.put("b",b);
					m.put("i",i);
					m.put("u",u);
					m.put("color",color);
					// p is set to 1 on the TalkMsg, and the destination nick is taken from the
					// online user's record rather than from the request.
					m.put("p","1");
					m.put("owner_uid",owner_uid);
					m.put("owner_nick",owner_nick);
					String destNickRaw=room_user.userInfo.getNickname();
					m.put("dest_uid",destUid);
					m.put("dest_nick",destNickRaw);					
					group.sendPrivate( m, destUid);
					replyResult("privateMessage command success -- "+destUid+" -- "+messaeg,connection,"0","private_message");	          		
	          	}catch(Exception e) {
	          		replyResult("privateMessage command format error",connection,"-1","private_message");
	          		return;
	          	}
	            return;	
	          }    
            
	          // room_id is optional: an empty or absent value sends the announcement group-wide,
	          // while a room id that matches no room sends nothing yet still replies 0.
	          if (commandType.equals("broadcast")) {
	          	try {
	          		String roomid="";
	          		String userid=inPacket.getParam("userid").getValue();
	          		String messaeg=inPacket.getParam("msg").getValue();       		
	          		Message chatPacket = new Message("Announcement");					
					chatPacket.put("userid",userid);
					chatPacket.put("msg",messaeg);
					if (inPacket.getParam("room_id") != null) {
		          		  roomid=inPacket.getParam("room_id").getValue();
		            }
					if (roomid.length()>0) {
						ChatRoom room=group.getRoom(roomid);
						if (room != null) {
							  room.broadcastPacket(chatPacket,null, null, 0);
						}
					}else {
						group.broadcaster.broadcast(chatPacket);
					}						
					replyResult("broadcast command format success -- "+userid+" -- "+messaeg,connection,"0","broadcast");
	          	}catch(Exception e) {
	          		replyResult("broadcast command format error",connection,"-1","broadcast");
	          		return;	
	          	}
	          	return;
	          }
	          if (commandType.equals("stop_group")) {
	          	group.stop();
	          	replyResult("Stop group Command success -- "+groupName,connection,"0","stop_group");
	          	return;	
	          }
	          // Restart stops the group and starts it again with the caller's address and
	          // password, replying with startGroup's result rather than a fixed 0.
	          if (commandType.equals("restart_group")) {
	          	group.stop();
	          	int result=ChatGroupManager.startGroup(groupName, ipAddress, apiPaswd);
	            replyResult("Restart Group "+groupName,connection,result+"","restart_group");	          	
	          	return;
	          }
	          
	          if (commandType.equals("get_rooms_number")) {//获取房间个数
	          	int rooms_number=group.getRoomCount();
	          	replyResult("Get rooms number -- "+rooms_number,connection,rooms_number+"","get_rooms_number");
	          	return;
	          }
	          if (commandType.equals("get_room_users_number")) {//获取房间人数; 
	          	// This command reads the room param, not room_id, and replies -1 when no room has
	          	// that id.
	          	String roomId=inPacket.getParam("room").getValue();
	          	ChatRoom room=group.getRoom(roomId);
	          	int users_number=-1;
	          	if (room != null) {
	          		users_number=room.countActiveUsers();
	          	}
	          	replyResult("Get room users number -- "+users_number,connection,users_number+"","get_room_users_number");
	          	return;
	          }
	          if (commandType.equals("get_logon_admins_number")) { //获取在线管理员数	
	          	int admins_number=group.getLogonAdminCount();
	          	replyResult("Get logon admins number -- "+admins_number,connection,admins_number+"","get_logon_admins_number");
	          	return;
	          }
	          // An unrecognised type gets no Command message, only a logged line and a closed
	          // connection.
	          reply("Server Command Failed , command error -- "+commandType, connection);
	          return;
	          
        } catch (Exception exp) {
        	LogHub.getInstance().log(new LogEvent(new LogSource(logger),"command error -- "+exp+" -- "+inPacket,2));
           	connection.close(0);
        }
    }
    /**
     * Builds one Announcement from msg and userid and hands the same packet to each group's
     * broadcaster. A missing msg or userid gives -1 before any group is reached.
     */
    private static void broadcastToAll(Message inPacket,ClientConnection connection) {
    	try {
    		  String messaeg=inPacket.getParam("msg").getValue();
    		  String userid=inPacket.getParam("userid").getValue();
    		  Message chatPacket = new Message("Announcement");
			  chatPacket.put("userid",userid);
			  chatPacket.put("msg",messaeg);			
			  ChatGroup[] groups = ChatGroup.getAllGroups();
	          for (int n = 0; n < groups.length; n++) {
					groups[n].broadcaster.broadcast(chatPacket);
			  }
			  replyResult("broadcast all group command success -- "+userid+" -- "+messaeg,connection,"0","broadcast_all_group");
    	}catch (Exception e) {
    		  replyResult("broadcast command format error",connection,"-1","broadcast_all_group");
    	}
    }
    /**
     * The defaults here apply to any optional field the request omits: no password, room open, all
     * messages passed, status 0, and audio, video and whiteboard off. name, owner, desc and a
     * numeric max are required; a missing one, or a bad number anywhere, falls into the catch and
     * replies -1.
     */
    private static void addRoom(ChatGroup group, Message inPacket,ClientConnection connection) {
    	  String roomname=null;
          String owner=null;
          String desc=null;
          int maxUsers=0;
          String password="";
          boolean isMember=false;
          long id=0;          
          String speaker="";
          boolean isPrivate=false;
          ArrayList openTimeList=new ArrayList();
          boolean isPassAllMessages=true;
          Message settingObj=null;
          Message permissionsObj=null;
          boolean isOpenRoom=true;
          int status=0;
          String welcomeMessage="";
          boolean audioEnabled=false;
          boolean videoEnabled=false;          
          RobotMessageConfig robotMessageConfig=null;
		  boolean whiteboardEnabled = false;
          try {
          	roomname=inPacket.getParam("name").getValue();
          	owner=inPacket.getParam("owner").getValue();
          	desc=inPacket.getParam("desc").getValue();
          	maxUsers=Integer.parseInt(inPacket.getParam("max").getValue());
          	if (inPacket.getParam("pwd") != null) {
          		password=inPacket.getParam("pwd").getValue();
          	}          	
          	if (inPacket.getParam("member") != null) {
          		// Boolean params here accept "true" in any case or "1"; anything else is false.
          		isMember=(inPacket.getParam("member").getValue().equalsIgnoreCase("true") || inPacket.getParam("member").getValue().equals("1"));
          	}
          	if (inPacket.getParam("speaker") != null) {
          		speaker=inPacket.getParam("speaker").getValue();
          	}
          	// id starts at -1, so an absent id, or any negative one such as id="-5", takes
          	// ChatRoom.nextRoomId(), while id="42" keeps 42.
          	id=-1;
          	if (inPacket.getParam("id") != null) {
          	  id=Long.parseLong(inPacket.getParam("id").getValue());
          	}
          	if (id < 0) {
          		id=ChatRoom.nextRoomId();	
          	}
          	if (inPacket.getParam("private") != null) {
          		isPrivate=(inPacket.getParam("private").getValue().equalsIgnoreCase("true") || inPacket.getParam("private").getValue().equals("1"));
          	}
          	if (inPacket.getParam("passallmessage") != null) {
          		isPassAllMessages=(inPacket.getParam("passallmessage").getValue().equalsIgnoreCase("true") || inPacket.getParam("passallmessage").getValue().equals("1"));
          	}
          	// roomOpen is validated first, and an exception from validateTimeRules fails the whole
          	// add as a format error. Its children are then copied one by one into the time rule
          	// list.
          	Message openTimeTemp=inPacket.getChild("roomOpen");
          	if (openTimeTemp != null) {
          		ChatRoom.validateTimeRules(openTimeTemp);
          		List openTimeChildrens=openTimeTemp.getChildren();
          		Iterator openTimeIterator=openTimeChildrens.iterator();
          		while(openTimeIterator.hasNext()) {
          			Message tempMsg=(Message)openTimeIterator.next();
          			openTimeList.add(tempMsg);
          		}
          	}
          	if (inPacket.getChild("m") != null) {
          		settingObj=inPacket.getChild("m");
          	}
          	if (inPacket.getChild("vacr") != null) {
          		permissionsObj=inPacket.getChild("vacr");
          	}
          	if (inPacket.getParam("en") != null) {
          		isOpenRoom=inPacket.getParam("en").getValue().equals("1");
          	}
          	if (inPacket.getParam("st") != null) {
          		status=Integer.parseInt(inPacket.getParam("st").getValue());	
          	}
          	if (inPacket.getParam("wm")!= null) {
          		welcomeMessage=inPacket.getParam("wm").getValue();
          	}
          	// A robot message block needs enable and interval. Each child theme needs b, i, u,
          	// enable, c and s, with its text as the message; any missing key aborts the add.
          	if (inPacket.getChild("rm") != null) {
          		Message rm=inPacket.getChild("rm");
          		boolean isRobotMessageConfigEnable=rm.getParam("enable").getValue().equals("1");
          	    int interval=Integer.parseInt(rm.getParam("interval").getValue());
          		List themes=rm.getChildren();
          		CopyOnWriteArrayList list=new CopyOnWriteArrayList();
          		for (int x=0;x < themes.size();x++) {
          			Message theme=(Message)themes.get(x);
          			boolean b=theme.getParam("b").getValue().equals("1");
          			boolean i=theme.getParam("i").getValue().equals("1");
          			boolean u=theme.getParam("u").getValue().equals("1");
          			boolean isEnable=theme.getParam("enable").getValue().equals("1");
          			String color=theme.getParam("c").getValue();
          			int speed=Integer.parseInt(theme.getParam("s").getValue());
          			String message=theme.getText();
          			RobotMessageItem chartTheme=new RobotMessageItem(b,i,u,color,speed,message,isEnable);
          			list.add(chartTheme);
          		}
          		robotMessageConfig=new RobotMessageConfig(interval,list,isRobotMessageConfigEnable);
          	}   
            if (inPacket.getChild("audio") != null) {
          		Message audio=inPacket.getChild("audio");
          		audioEnabled=audio.getParam("enable").getValue().equals("1");
          	}
          	if (inPacket.getChild("video") != null) {
          		Message video=inPacket.getChild("video");
          		videoEnabled=video.getParam("enable").getValue().equals("1");
          	}
          	if (inPacket.getChild("wb") != null) {
				Message whiteboard = inPacket.getChild("wb");
				whiteboardEnabled = whiteboard.getParam("enable").getValue().equals("1");
          	}
          	// The reply result is the room id as text, or -1 when createRoom returns null; an id
          	// taken from nextRoomId is reported the same way.
          	ChatRoom room=group.createRoom(id, roomname, desc, maxUsers, owner, password, speaker, isMember, isPrivate,openTimeList,isPassAllMessages,settingObj,permissionsObj,isOpenRoom,status,welcomeMessage,robotMessageConfig,audioEnabled,videoEnabled,whiteboardEnabled);
          	String roomId=id+"";
          	if (room == null) {
          		roomId="-1";
          	}
          	replyResult("add room success -- "+roomId,connection,roomId,"add_room");
          	return;
          	
          }catch(Exception e) {
          	  replyResult("add room command format error",connection,"-1","add_room");
          	  return;
          }
    }
    /**
     * Each group becomes an item child with name, max, connections and rooms counts; the matching
     * text lines only reach the log through reply.
     */
    private static void listGroups(ClientConnection connection,String type) {
        Message groupDefMsg = new Message("Command");
        groupDefMsg.put("type",type);
        groupDefMsg.put("result","0");

        ChatGroup[] groups = ChatGroup.getAllGroups();

        StringBuffer reply = new StringBuffer();
        reply.append("Get Groups Info:");
        for (int n = 0; n < groups.length; n++) {
            ChatGroup group = groups[n];
            int max = group.getMaxConnections();
            int current = group.getConnectionCount();
            int rooms=group.getRoomCount();

            String confName = group.getGroupName();
            Message conf = new Message("item");            
            conf.put("name", confName);
            conf.put("max", max + "");
            conf.put("connections", current + "");
            conf.put("rooms", rooms+ "");
            groupDefMsg.addChild(conf);

            reply.append("\n");
            reply.append(confName);
            reply.append(" - ");
            reply.append(max);
            reply.append(" - ");
            reply.append(current);
            reply.append(" - ");
            reply.append(rooms);
            
        }
        connection.write(groupDefMsg);
        reply(reply.toString(), connection);
    }
    
    /**
     * The client receives only the type and result fields; the message text is logged, not sent.
     */
    private static void replyResult(String message,ClientConnection connection,String result,String type) {
    	Message groupDefMsg = new Message("Command");
        groupDefMsg.put("type",type);
        groupDefMsg.put("result",result);
        connection.write(groupDefMsg);
        reply(message, connection);
    }

    /**
     * Logs at level 3 and closes after flushing, so every reply ends the connection.
     */
    private static void reply(String message, ClientConnection conn) {
        LogHub.getInstance().log(new LogEvent(new LogSource(logger),message,3));
        conn.closeOnFlush();
    }
    
    /**
     * Starts from the room's current values and overwrites only the fields present in the request,
     * so an edit with just name=x keeps every other setting. Returns 0 when applied. Returns 2
     * when roomid matches no room, when roomOpen fails validation, or when anything throws, e.g. a
     * non-numeric max. Unless every field parsed cleanly, no setter runs on the room.
     */
    private static int editRoom(ChatGroup group, Message inPacket) {
		int result = 0;
		try{
			String strName = null;
			String strOwner = null;
			String strDesc = null;
			String strPwd = null;
			boolean isMember = false;
			int maxUsers = 0;
			String speaker = null;
			boolean isPwMessages = false;
			ArrayList openTimeList = new ArrayList();
			Message visualChatSettings = null;
			Message musicSettings = null;
			int status = 0;
			boolean isOpenRoom = true;
			String welcomeMessage = null;
			RobotMessageConfig robotMessageConfig = null;
			boolean audioEnabled = false;
			boolean videoEnabled = false;
			boolean whiteboardEnabled = false;
			
			String roomId = inPacket.getParam("roomid").getValue();
		
			ChatRoom room = group.getRoom(roomId);
			if(room == null){
				result = 2;
			}else{
				
				strName = room.getRoomName();
				strOwner = room.getAdmins();
				strDesc = room.getDescription();
				strPwd = room.getPassword();
				isMember = room.getMemberOnly();
				maxUsers = room.getMaxUsers();
				speaker = room.getSpeakers();
				isPwMessages = room.getPassAllMessages();
				openTimeList = room.getTimeRules();
				musicSettings = room.getRoomSettings().toConfigItem();
				visualChatSettings = room.getVisualChatSettings().toMessage();
				isOpenRoom = room.getCanEnter();
				status = room.getStatus();
				welcomeMessage = room.getWelcomeMessage();
				robotMessageConfig = room.getRobotMessages();
				audioEnabled = room.getAudioEnabled();
				videoEnabled = room.getVideoEnabled();
				whiteboardEnabled = room.getWhiteboardEnabled();
				
				if(inPacket.getChild("roomOpen") != null){
					Message openTimeTemp = inPacket.getChild("roomOpen");
					// The time rule list is emptied and refilled from the request, so a roomOpen
					// block replaces all existing rules instead of adding to them. A validation
					// failure sets 2, but the remaining fields are still parsed.
					openTimeList.clear();
					try{
						ChatRoom.validateTimeRules(openTimeTemp);
	              		List openTimeChildrens=openTimeTemp.getChildren();
	              		Iterator openTimeIterator=openTimeChildrens.iterator();
	              		while(openTimeIterator.hasNext()) {
	              			Message tempMsg=(Message)openTimeIterator.next();
	              			openTimeList.add(tempMsg);
              			}
					}catch (Exception e) {
						result = 2;
					}
				}
				if(inPacket.getParam("name") != null){
					strName = inPacket.getParam("name").getValue();
				}
				if(inPacket.getParam("owner") != null){
					strOwner = inPacket.getParam("owner").getValue();
				}
				if(inPacket.getParam("desc") != null){
					strDesc = inPacket.getParam("desc").getValue();
				}
				if(inPacket.getParam("max") != null){
					maxUsers = Integer.parseInt(inPacket.getParam("max").getValue());
				}
				if(inPacket.getParam("pwd") != null){
					strPwd = inPacket.getParam("pwd").getValue();
				}
				if(inPacket.getParam("member") != null){
					isMember = inPacket.getParam("member").getValue().equalsIgnoreCase("true") || inPacket.getParam("member").getValue().equals("1");
				}
				if(inPacket.getParam("speaker") != null){
					speaker = inPacket.getParam("speaker").getValue();
				}
				if(inPacket.getParam("passallmessage") != null){
					isPwMessages = inPacket.getParam("passallmessage").getValue().equalsIgnoreCase("true") || inPacket.getParam("passallmessage").getValue().equals("1");
				}
				if(inPacket.getChild("m") != null){
					musicSettings = inPacket.getChild("m");
				}
				if(inPacket.getChild("vacr") != null){
					visualChatSettings = inPacket.getChild("vacr");
				}
				if(inPacket.getParam("en") != null){
					isOpenRoom = inPacket.getParam("en").getValue().equals("1");
				}
				if(inPacket.getParam("st") != null){
					status = Integer.parseInt(inPacket.getParam("st").getValue());
				}
				if(inPacket.getParam("wm") != null){
					welcomeMessage = inPacket.getParam("wm").getValue();
				}
				// Theme children here are read with the keys en and color, while add_room reads
				// enable and c for the same values.
				if (inPacket.getChild("rm") != null) {
	          		Message rm=inPacket.getChild("rm");
	          		boolean isRobotMessageConfigEnable=rm.getParam("enable").getValue().equals("1");
	          	    int interval=Integer.parseInt(rm.getParam("interval").getValue());
	          		List themes=rm.getChildren();
	          		CopyOnWriteArrayList list=new CopyOnWriteArrayList();
	          		for (int x=0;x < themes.size();x++) {
	          			Message theme=(Message)themes.get(x);
	          			boolean b=theme.getParam("b").getValue().equals("1");
	          			boolean i=theme.getParam("i").getValue().equals("1");
	          			boolean u=theme.getParam("u").getValue().equals("1");
	          			boolean isEnable=theme.getParam("en").getValue().equals("1");
	          			String color=theme.getParam("color").getValue();
	          			int speed=Integer.parseInt(theme.getParam("s").getValue());
	          			String message=theme.getText();
	          			RobotMessageItem chartTheme=new RobotMessageItem(b,i,u,color,speed,message,isEnable);
	          			list.add(chartTheme);
	          		}
	          		robotMessageConfig=new RobotMessageConfig(interval,list,isRobotMessageConfigEnable);
	          	}
				if(inPacket.getChild("audio") != null){
					Message audio = inPacket.getChild("audio");
					audioEnabled=audio.getParam("enable").getValue().equals("1");
				}
				if(inPacket.getChild("video") != null){
					Message video = inPacket.getChild("video");
					videoEnabled=video.getParam("enable").getValue().equals("1");
				}
				if(inPacket.getChild("wb") != null){
					Message whiteboard = inPacket.getChild("wb");
					whiteboardEnabled=whiteboard.getParam("enable").getValue().equals("1");
				}
				if(result == 0){
				room.setRoomName(strName);
				room.setDescription(strDesc);
				room.setAdmins(strOwner);
				room.setMaxUsers(maxUsers);
				room.setMemberOnly(isMember);
				room.setPassword(strPwd);
				room.setSpeakers(speaker);
				room.setPassAllMessages(isPwMessages);
				room.setTimeRules(openTimeList);
				room.setStatus(status);
				room.setCanEnter(isOpenRoom);
				room.setWelcomeMessage(welcomeMessage);	
				room.setQueue(robotMessageConfig);
				room.setAudioEnabled(audioEnabled);
				room.setVideoEnabled(videoEnabled);
				room.setWhiteboardEnabled(whiteboardEnabled);
				// Closing a room to entry (en=0) also calls clearUnspokenUsers on it.
				if(!isOpenRoom){
					room.clearUnspokenUsers();
				}
				// The m and vacr blocks, or the room's current settings converted back to
				// messages, are loaded into the room's settings objects.
				room.getRoomSettings().load(musicSettings);
				room.getVisualChatSettings().load(visualChatSettings);
				
				// After the room file is saved, two ChangedRoom messages go out. One is built for
				// the dbTypeUrl type and sent only to that type; the other is built for
				// dbTypeMysql and sent to everyone except the dbTypeUrl type.
				group.getLogManager().saveRoomFile(room);	
				// announce the changed room
				Message reChangedRoom = room.buildRoomInfo("ChangedRoom", ChatServer.dbTypeUrl);
				group.broadcaster.sendToType(reChangedRoom, ChatServer.dbTypeUrl);
				Message sendMessage = room.buildRoomInfo("ChangedRoom", ChatServer.dbTypeMysql);
				group.broadcaster.sendExceptType(sendMessage, ChatServer.dbTypeUrl);
				}
			
			}

		}catch (Exception e) {
			// Any exception, such as a missing theme key or a non-numeric st, is logged at level 2
			// with its message and reported as 2.
			LogHub.getInstance().log(new LogEvent(new LogSource(logger),"error param info: "+e.getMessage(),2));
			result = 2;
		}
		return result;
	}
}
