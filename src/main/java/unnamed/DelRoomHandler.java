package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

/**
 * An admin deletes a room ("roomid"): its users leave it, its file goes and the group's users are
 * told with RemoveRoom. The request comes back with result 0, 1 (no permission) or 2 (error), as
 * EditRoomHandler answers.
 */
public class DelRoomHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(DelRoomHandler.class);

	private static String[] RESULT_MESSAGES = new String[]
		{"DELROOM_SUCCESS","DELROOM_NOT_PERMISSION","DELROOM_ERROR"};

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
		if(!user.hasPermission()){
			resultCode = 1;
		}else{
			try{
				roomId = msg.getAttribute("roomid").getValue();
				ChatRoom room = room_group.getRoom(roomId);
				if(room==null || !room_group.deleteRoom(room.getRoomId())){
					resultCode = 2;
				}
			}catch(Exception ex){
				resultCode = 2;
				LogHub.getInstance().log(new LogEvent(new LogSource(log),
						"error param info: " + ex.getMessage(),
						2));
			}
		}
		Message reply = msg.clone();
		reply.setAttribute("result", "" + resultCode);
		user.getConnection().send(reply);
		room_group.logAction(user.getUserName() + "[ip: " + user.getIp() + "] delete room " + roomId + " -- " + RESULT_MESSAGES[resultCode]);
	}

}
