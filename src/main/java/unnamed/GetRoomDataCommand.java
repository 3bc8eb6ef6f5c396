/*
 * Replies to a user with a clone of the request. The reply carries the group's avatar-chat
 * presence config and, in mode 0, the shared and private objects of the named slot.
 */
package unnamed;

public final class GetRoomDataCommand extends BaseHandler {
    
    public final void handle(ClientConnection connection, Object message) {
        Message request = (Message) message;
        RoomUser user = getUser(connection, message);
        if (user == null) return;
        ChatGroup room = user.getRoom();
        
        // A missing or non-numeric "t" falls back to mode 0; any other number leaves the slot
        // objects out.
        int mode = 0;
        try {
            mode = Integer.parseInt(request.getParam("t").getValue());
        } catch (Exception ex) {
            mode = 0;
        }
        
        Message response = request.clone();
        //send out presence object
        Message presence = room.getAvatarChatConfig().toMessage();
        if (presence != null) response.add(presence.clone());
        
        //send out shared object or private object
        if (mode == 0) {
            String soName = "";
            if (request.getParam("s") != null) soName = request.getParam("s").getValue();
            // A blank or missing slot name is replaced by the default slot, and that slot's name
            // is echoed in "s" of the reply.
            if (soName.trim().length() == 0) {
                soName = room.getAvatarChatConfig().getDefaultSlot();
                response.put("s", soName);
            }
            Message sharedObject = room.getSharedObjects().get(soName, true);
            Message privateObject = room.getPrivateObjects().get(soName, true);
            if (sharedObject != null) response.add(sharedObject.clone());
            if (privateObject != null) response.add(privateObject.clone());
        }
        user.getConnection().write(response);
    }

}
