package unnamed;

import java.util.Iterator;

//user requests the robot message settings
public final class RobotMessageHandler extends BaseHandler {


    public final void handle(ClientConnection connection, Object obj){

        RoomUser user = getUser(connection, obj);
        if(user == null) {
            return;
        }
        if (!user.isAuthenticated()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room = user.getRoom();

        ChatRoom[] rooms = room.getRooms();
        // Interval and messages come only from the first chat room's queue. An empty
        // getRooms() array throws here, before any reply is written.
        RobotMessageConfig queue = rooms[0].getRobotMessages();
        Message result = new Message("robot-message");
        StringBuffer sb = new StringBuffer();
        //return the module switch and the active rooms
        result.setAttribute("enable", (room.isRobotMessageEnabled()?"On":"Off"));
        // Each room with an enabled queue adds "id,". For example, rooms 3 and 7 give "3,7,",
        // which is trimmed below to "3,7". With no enabled rooms the attribute is an empty string.
        for (int i=0;i<rooms.length;i++) {
            ChatRoom chatRoom = rooms[i];
            if (chatRoom.getRobotMessages().isEnabled()) {
                sb.append(chatRoom.getRoomId()).append(",");
            }
        }

        //drop the trailing comma
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        result.setAttribute("activerooms",sb.toString());

        //return the interval setting
        result.setAttribute("interval",String.valueOf(queue.getInterval()));

        //return messages
        Iterator<RobotMessageItem> iter = queue.getMessages().iterator();
        while (iter.hasNext()) {
            RobotMessageItem item = iter.next();

            Message msg = new Message("message");
            msg.setText(item.getText());
            result.addChild(msg);
        }

        // send the reply
        user.getConnection().write(result);
        // The log line is written only after the reply has gone out.
        room.log(user.getNick()+ "[ip: " + user.getIp() + "] request robot message");
    }

}
