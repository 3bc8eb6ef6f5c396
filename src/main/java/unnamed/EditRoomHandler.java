/*
 * Applies a partial edit to one room from a room user's message. Each setting is first read from
 * the room, then replaced by the matching attribute or child in the message if one is present, and
 * only after all parsing are the values written back through the room's setters. The room is then
 * saved to its file and ChangedRoom notices are sent to connections by database type. The result
 * goes back only to the sender and is written to the group's action log.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

public class EditRoomHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(EditRoomHandler.class);

	/**
	 * Indexed by resultCode: 0 success, 1 no permission, 2 unknown room or any exception while
	 * parsing or applying.
	 */
	private static String[] RESULT_MESSAGES = new String[]
		{"EDITROOM_SUCCESS","EDITROOM_NOT_PERMISSION","EDITROOM_ERROR"};

	public final void handle(ClientConnection connection, Object message) {
		Message msg = (Message) message;
		RoomUser user = this.getRoomUser(connection, message);
		if(user==null){
			return;
		}
		if(!user.isValid()){
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup room_group = user.getGroup();
		int resultCode = 0;
		String roomId = "";
		// Missing permission still gets a reply with result 1 and is logged, unlike the silent
		// return in AddAdminHandler.
		if(!user.hasPermission()){
			resultCode = 1;
		}else{
			try{
				roomId = msg.getAttribute("roomid").getValue();
				ChatRoom room = room_group.getRoom(roomId);
				if(room==null){
					resultCode = 2;
				}else{
					// Starting from the room's current values means any field the message leaves
					// out is written back unchanged.
					String name = room.getRoomName();
					String owner = room.getAdmins();
					String desc = room.getDescription();
					String pwd = room.getPassword();
					boolean isMemberOnly = room.getMemberOnly();
					int maxUsers = room.getMaxUsers();
					String assistants = room.getSpeakers();
					boolean passAllMessages = room.getPassAllMessages();

					ArrayList<Message> timeRules = room.getTimeRules();
					Message rawRoomSettings = room.getRoomSettings().toConfigItem();
					Message vacrRules = room.getVisualChatSettings().toMessage();
					int status = room.getStatus();
					boolean isEnter = room.getCanEnter();
					String welcome = room.getWelcomeMessage();
					roomId = msg.getAttribute("roomid").getValue();
					RobotMessageConfig robotMessageConfig = room.getRobotMessages();
					boolean audioEnabled = room.getAudioEnabled();
					boolean videoEnabled = room.getVideoEnabled();
					boolean whiteboardEnabled = room.getWhiteboardEnabled();
					if(msg.getAttribute("name")!=null)
						name = msg.getAttribute("name").getValue();
					if(msg.getAttribute("owner")!=null)
						owner = msg.getAttribute("owner").getValue();
					if(msg.getAttribute("desc")!=null)
						desc = msg.getAttribute("desc").getValue();

					// A non-numeric "max" throws NumberFormatException before any setter runs, so
					// the catch reports 2 and the room's fields stay as they were.
					if(msg.getAttribute("max")!=null)
						maxUsers = Integer.parseInt(msg.getAttribute("max").getValue());

					if(msg.getAttribute("pwd")!=null)
						pwd = msg.getAttribute("pwd").getValue();

					// The boolean flags use different tests: "member" must equal "true" exactly,
					// "passallmessage" ignores case, while "en", "rm", "audio", "video" and "wb"
					// use "1" for true.
					if(msg.getAttribute("member")!=null){
						isMemberOnly = msg.getAttribute("member").getValue().equals("true");
					}

					if(msg.getAttribute("speaker")!=null)
						assistants = msg.getAttribute("speaker").getValue();

					if(msg.getAttribute("passallmessage")!=null)
						passAllMessages = msg.getAttribute("passallmessage").getValue().equalsIgnoreCase("true");

					// A "roomOpen" child replaces the whole time-rule list with its children; it
					// is not merged with the existing rules.
					if(msg.getChild("roomOpen")!=null){
						Message openRules = msg.getChild("roomOpen");
						timeRules.clear();
						// An exception from validateTimeRules jumps to the catch, so no setter
						// runs.
						ChatRoom.validateTimeRules(openRules);

						List<Message> ruleList = openRules.getChildren();
						for(int i = 0; i < ruleList.size(); i++){
							timeRules.add(ruleList.get(i));
						}
					}

					if(msg.getChild("m")!=null){
						rawRoomSettings = msg.getChild("m");
					}

					//set vac rules
					if(msg.getChild("vacr")!=null)
						vacrRules = msg.getChild("vacr");

					if(msg.getAttribute("en")!=null)
						isEnter = msg.getAttribute("en").getValue().equals("1");
					if(msg.getAttribute("st")!=null)
						status = Integer.parseInt(msg.getAttribute("st").getValue());
					if(msg.getAttribute("wm")!=null)
						welcome = msg.getAttribute("wm").getValue();

					// An "rm" child rebuilds the robot message config; each theme child must carry
					// b, i, u, enable, c and s, and a missing one throws into the catch, giving
					// result 2.
					if(msg.getChild("rm")!=null){
						Message rmConfigMsg = msg.getChild("rm");
						boolean enable = rmConfigMsg.getAttribute("enable").getValue().equals("1");
						int interval = Integer.parseInt(rmConfigMsg.getAttribute("interval").getValue());
						List<Message> themes = rmConfigMsg.getChildren();
						CopyOnWriteArrayList<RobotMessageItem> configThemes = new CopyOnWriteArrayList();
						for(int i=0; i<themes.size(); i++){
							Message themeMsg = themes.get(i);
							boolean b 	= themeMsg.getAttribute("b").getValue().equals("1");
							boolean ii 	= themeMsg.getAttribute("i").getValue().equals("1");
							boolean u 	= themeMsg.getAttribute("u").getValue().equals("1");
							boolean themeEnabled 	= themeMsg.getAttribute("enable").getValue().equals("1");
							String c	= themeMsg.getAttribute("c").getValue();
							int s 		= Integer.parseInt(themeMsg.getAttribute("s").getValue());
							String ts 		= themeMsg.getText();
							// The theme's text content becomes the message text.
							RobotMessageItem theme = new RobotMessageItem(b, ii, u, c, s, ts, themeEnabled);
							configThemes.add(theme);
						}
						robotMessageConfig = new RobotMessageConfig(interval, configThemes, enable);
					}
					if(msg.getChild("audio")!=null){
						Message audioMsg = msg.getChild("audio");
						audioEnabled = audioMsg.getAttribute("enable").getValue().equals("1");
					}
					if(msg.getChild("video")!=null){
						Message videoMsg = msg.getChild("video");
						videoEnabled = videoMsg.getAttribute("enable").getValue().equals("1");
					}
					if(msg.getChild("wb")!=null){
						Message wbEableMsg = msg.getChild("wb");
						whiteboardEnabled = wbEableMsg.getAttribute("enable").getValue().equals("1");
					}
					//Set context
					room.setRoomName(name);
					room.setDescription(desc);
					room.setAdmins(owner);
					room.setMaxUsers(maxUsers);
					room.setMemberOnly(isMemberOnly);
					room.setPassword(pwd);
					room.setSpeakers(assistants);
					room.setPassAllMessages(passAllMessages);
					room.setTimeRules(timeRules);
					room.getRoomSettings().load(rawRoomSettings);
					room.getVisualChatSettings().load(vacrRules);
					room.setStatus(status);
					room.setCanEnter(isEnter);
					room.setWelcomeMessage(welcome);
					room.setQueue(robotMessageConfig);
					room.setAudioEnabled(audioEnabled);
					room.setVideoEnabled(videoEnabled);
					room.setWhiteboardEnabled(whiteboardEnabled);
					// Example: en="0" makes isEnter false, so users who have not spoken are
					// cleared from the room after the new settings are applied.
					if(!isEnter){
						room.clearUnspokenUsers();
					}
					// The save happens after all setters, so the file holds the new settings.
					room_group.getLogManager().saveRoomFile(room);
					Message todb = room.buildRoomInfo("ChangedRoom", ChatServer.dbTypeUrl);
					// Connections of the URL database type receive the URL-form room info; every
					// other connection receives the MySQL form through sendExceptType, so no
					// connection gets both.
					room_group.broadcaster.sendToType(todb, ChatServer.dbTypeUrl);
					Message todb_sql = room.buildRoomInfo("ChangedRoom", ChatServer.dbTypeMysql);
					room_group.broadcaster.sendExceptType(todb_sql, ChatServer.dbTypeUrl);

				}
			}catch(Exception ex){
				// Any exception, including a missing required attribute, maps to result 2 and is
				// logged with its message.
				resultCode = 2;
				LogHub.getInstance().log(new LogEvent(new LogSource(log),
						"error param info: " + ex.getMessage(),
						2));
			}
		}
		// The reply is a clone of the request with "result" added, and it is sent only to the
		// requester, not broadcast.
		Message reply = msg.clone();
		reply.setAttribute("result", "" + resultCode);
		user.getConnection().send(reply);
		String logMessage = user.getUserName() + "[ip: " + user.getIp() + "] edit room " + roomId + " -- " + RESULT_MESSAGES[resultCode];
		room_group.logAction(logMessage);
	}

}
