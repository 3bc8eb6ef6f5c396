/*
 * Lifts a mute on a named user in the requester's chat room and announces it. The requester must
 * be online and in a room, and the group's mute tracking must be enabled. The target is looked up
 * by name in that room. Success needs the target to be muted and the requester to be either a
 * moderator or a room admin acting on someone who is neither. On success the target and the users
 * found for its session key and name are unmuted and broadcast; otherwise the request is echoed
 * back with r set to 1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class UnmuteCommand extends BaseHandler {
	private static String[] resultNames;

	static {
		resultNames = new String[] { "UNMUTE_SUCCESS", "UNMUTE_ERROR" };
	}

	public final void handle(final ClientConnection connection, Object data) {
		Message mess = (Message) data;
		Message msg1;
		RoomUser user = getRoomUser(connection, data);
		if (user == null) {
			return;
		}

		if (!user.isOnline()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup group = user.getRoom();

		if (!group.getMuteTrack().isEnabled())
			return;
		ChatRoom chatRoom = user.getChatRoom();
		if (chatRoom == null) {
			return;
		}

		// This defaults to 1, the error code, so a name not found in the room ends as
		// UNMUTE_ERROR.
		int result = 1;
		msg1 = mess.clone();

		String un = mess.getField("un").asString();
		BanRecord where = new BanRecord();
		where.setUsername(un);

		RoomUser roomUser = chatRoom.findUser(un);
		ArrayList userList = null;

		UserKey range = null;
		if (roomUser != null) {
			range = new UserKey(roomUser.getName(), null, roomUser
					.getSessionKey());
			// A moderator may unmute any muted user; a room admin may unmute only targets that are
			// neither moderators nor admins.
			if (chatRoom.isMuted(range)) {
				if (user.canModerate()) {
					result = 0;
				} else if (chatRoom.isAdmin(user)
						&& !roomUser.canModerate()
						&& !chatRoom.isAdmin(roomUser)) {
					result = 0;

				}

			}
		}
		msg1.set("op", user.userKey.getId());
		msg1.set("r", new Integer(result).toString());
		if (result == 0) {

			if (roomUser != null) {
				roomUser.setMuted(false);
				userList = chatRoom.findUsers(roomUser.getSessionKey(),
						roomUser.getName());

			}
			// range is set here, because success requires the target to have been found.
			chatRoom.removeMute(range);

			chatRoom.broadcastPacket(msg1, null, null, 0);
			// The target itself is removed first; each remaining user that is still muted is
			// unmuted and gets its own broadcast, with its name in un and its id in unk.
			if (userList != null) {
				userList.remove(roomUser);
				Iterator iter = userList.iterator();
				while (iter.hasNext()) {
					RoomUser entry = (RoomUser) iter.next();
					if (entry.isMuted()) {
						entry.setMuted(false);
						Message msg3 = msg1.clone();
						msg3.set("un", entry.getName());
						msg3.set("unk", entry.userKey.getId());
						chatRoom.broadcastPacket(msg3, null, null, 0);

					}
				}

			}

		} else {
			user.getConnection().write(msg1);
		}

		group.logAction(new StringBuilder(String.valueOf(user.getName()))
				.append("[ip: ").append(user.getIp()).append("] unmute ")
				.append(where).append(" -- ").append(resultNames[result])
				.toString());

	}

}
