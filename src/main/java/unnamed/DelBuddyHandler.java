package unnamed;

/**
 * Buddy remove request handler: the mirror of AddBuddyHandler. The request comes back with its
 * result in r, 0 when removed.
 */
public final class DelBuddyHandler extends BaseHandler {

	public final void handle(final ClientConnection session, final Object data) {
		final Message message = (Message) data;
		final RoomUser u = this.getUser(session, message);
		if (u == null) {
			return;
		}
		if (!u.isAuthenticated()) {
			SessionUtil.disconnect(session);
			return;
		}

		final ChatGroup room = u.getRoom();
		// With no room, or with buddy lists disabled, the request is dropped without a reply.
		if (room == null || !room.isBuddyListEnabled()) {
			return;
		}

		String groupId = "general";
		if (message.getChild("gid") != null) {
			groupId = message.getChild("gid").getText();
		}
		final String buddyId = message.getChild("bid").getText();
		final BuddyGroup group = u.buddyList.getGroup(groupId);

		int r = 0;
		if (u.isGuest()) {
			r = 8;	// wrong user type
		} else if (group == null) {
			r = 3;	// group not found
		} else if (group.removeClient(buddyId) == null) {
			r = 4;	// user id not in the group
		} else {
			// the user leaves the stranger group of the buddy, if online
			final RoomUser buddyUser = room.findUser(buddyId);
			if (buddyUser != null) {
				buddyUser.buddyList.getGroup("stranger").removeClient(u.getUserId());
				buddyUser.buddyList.save();
			}
			u.buddyList.save();
		}

		final Message reply = message.clone();
		reply.put("r", r + "");
		u.getConnection().write(reply);
	}
}
