/*
 * Handles a mute request inside the sender's current chat room. A result code (0 success, 1
 * refused) is chosen from the ranks of the muter and the target, and a BanRecord is built with the
 * requested or default duration. On success, the outcome is broadcast to the room, and the other
 * users that findUsers matches by the target's session id and nickname are muted and announced
 * under the same rank rules. A refusal goes only to the requester, and every outcome is logged in
 * the group log.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class MuteCommand extends BaseHandler {

    private static String[] resultLabels = new String[] {"MUTE_SUCCESS", "MUTE_ERROR"};
    
    public final void handle(ClientConnection connection, Object message) {
        Message request = (Message) message;
        RoomUser muter = getUser(connection, message);
        if (muter == null) return;
        if (!muter.isLoggedIn()) {
            SessionUtil.disconnect(connection);
            return;
        }
        ChatGroup room = muter.getRoom();
        if (!room.getMuteTrack().isEnabled()) return;
        ChatRoom chatRoom = muter.getChatRoom();
        if (chatRoom == null) return;
        // Starts as refused; only the rank checks below set 0. It also indexes resultLabels.
        int i = 1;
        long now = System.currentTimeMillis();
        long duration = room.getMuteTrack().getTimeout();
        String nickname = request.getParam("un").getValue();
        // "d" overrides the track's default timeout; a non-numeric value throws
        // NumberFormatException.
        if (request.getParam("d") != null) duration = Long.parseLong(request.getParam("d").getValue());
        RoomUser target = chatRoom.findUser(nickname);
        UserKey vr = null;
        BanRecord entry = new BanRecord();
        entry.setDuration(duration);
        entry.setStartTime(now);
        entry.setUsername(nickname);
        ArrayList broadcastMembers = null;
        // With no user of that nickname in the room, i stays 1 and vr stays null, so the request
        // is refused.
        if (target != null) {
            vr = new UserKey(nickname, null, target.getSessionId());
            entry.setSessionId(target.getSessionId());
            // Server admins may mute any non-admin. Room admins may mute users who are neither
            // server admins nor room admins. Ordinary users may mute only themselves, and only
            // with auto-mute on.
            if (chatRoom.isMuted(vr)) { //已经被禁言
                i = 1;
            } else if (muter.isAdmin()) {
                //过滤管理员
                if (target.isAdmin() == false) i = 0;
            } else if (chatRoom.isAdmin(muter)) {//muter是室管理，只能禁言普通用户
                //禁用本室管理
                if (target.isAdmin() == false && chatRoom.isAdmin(target) == false) i = 0;
            } else if (room.getMuteTrack().isAutoMute() && target.equals(muter)) {//普通用户只能禁言自己
                i = 0;
            }
        }
        Message op = request.clone();
        op.put("op", muter.identity.getKey());
        op.put("r", "" + i);
        if (i == 0) {
            if (target != null) {
                target.setMuted(true);
                // The target is removed from the matched users so it is not announced twice.
                broadcastMembers = chatRoom.findUsers(target.getSessionId(), target.getNickname());
                broadcastMembers.remove(target);
            }
            chatRoom.addMuteEntry(vr, entry);
            // Goes to the whole room, target included, with "op" holding the muter's key and "r"
            // holding 0.
            chatRoom.broadcastPacket(op, null, null, 0);
            if (broadcastMembers != null) {
                for (Iterator iterator = broadcastMembers.iterator(); iterator.hasNext();) {
                    RoomUser targetTemp = (RoomUser) iterator.next();
                    boolean broadcast = false;
                    // The rank rules are applied again to each matched user; a self-muting
                    // ordinary user mutes every matched user.
                    if (muter.isAdmin()) {
                        if (targetTemp.isAdmin() == false) broadcast = true;
                    } else if (chatRoom.isAdmin(muter)) {
                        if (targetTemp.isAdmin() == false && chatRoom.isAdmin(targetTemp) == false) broadcast = true;
                    } else {
                        broadcast = true;
                    }
                    if (broadcast) {
                        targetTemp.setMuted(true);
                        Message targetPacket = op.clone();
                        // Each announcement names that user, so clients can mark the right member
                        // as muted.
                        targetPacket.put("un", targetTemp.getNickname());
                        targetPacket.put("unk", targetTemp.identity.getKey());
                        chatRoom.broadcastPacket(targetPacket, null, null, 0);
                    }
                }
            }
        } else {
            // A refusal, including an already muted target, is sent only to the requester.
            muter.getConnection().write(op);
        }
        room.log(muter.getNickname() + "[ip: " + muter.getIp() + "] mute " + entry + " -- " + resultLabels[i]);
    }

}
