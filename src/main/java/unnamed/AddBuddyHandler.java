package unnamed;

/**
 * Buddy add new request handler
 */
public final class AddBuddyHandler extends BaseHandler {

	/**
	 * {@inheritDoc}
	 */
	public final void handle(final ClientConnection session, final Object message_) {
	    final Message message = (Message) message_;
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
		
		final String userId = u.getUserId();
		
		// get group id
		String groupId = "general";
		if (message.getChild("gid") != null) {
			groupId = message.getChild("gid").getText();
		}
		
		// get buddy user id
		final String buddyId = message.getChild("bid").getText();
	
		// get buddy group
		final BuddyGroup group = u.buddyList.getGroup(groupId);
	
		// find buddy user
		final RoomUser buddyUser = room.findUser(buddyId);

		// verify
		int r = 0;	// error result code 
		// Checks run in this order and the first failure sets the code, so a guest gets 8 even
		// when the group does not exist.
		if (u.isGuest()) {
			r = 8;	// wrong user type
		} else if (group == null) {
			r = 3;	// group not found
		} else if (buddyUser == null) {
			r = 4;	// user id not found
		} else if (buddyUser.isGuest()) {
			r = 7;	// error user type for add to buddy list
		} else if (group.containsClient(buddyId)) {
			r = 5;	// user id duplicated
		} else {
			// verify ok, check all buddy size under 200
			final Object[] groups = u.buddyList.getGroups();
			// The stranger group is not counted, and the count is taken before adding, so 199
			// buddies still allows one more.
			int totalBuddy = 0;
			for (int i = 0; i < groups.length; i++) {
				final BuddyGroup nextGroup = (BuddyGroup) groups[i];
				if (!nextGroup.getGroupId().equalsIgnoreCase("stranger")) {
					final Object[] buddies = nextGroup.getClients();
					totalBuddy += buddies.length;
				}
			}
			if (totalBuddy >= 200) {
				r = 9;	// more than 200 BUDDY limited
			} else {
				// add buddy to group, remove buddy from user stranger group if has
				final BuddyGroup strangerGroup = u.buddyList.getGroup("stranger");
				// Every user is expected to have a stranger group; the result is used without a
				// null check.
				if (strangerGroup.containsClient(buddyId)) {
					strangerGroup.removeClient(buddyId);
				}
				// The buddy's name is set to its id.
				final Buddy buddy = new Buddy(buddyId, buddyId, false);
				group.addClient(buddy);
				
				// send new buddy message to user
				final Message newbuddy = new Message("NewBuddy");
				final Message bg = group.toMessage();
				bg.addChild(buddy.toMessage(room));
				newbuddy.addChild(bg);
				u.getConnection().write(newbuddy);
	
				// check and add user to buddy stranger group
				final BuddyGroup buddyStranger = buddyUser.buddyList
						.getGroup("stranger");
				// The adder is also placed in the buddy's stranger group, only once.
				if (!buddyStranger.containsClient(userId)) {
					buddyStranger.addClient(new Buddy(userId, userId, false));
				}				
				u.buddyList.save();
				buddyUser.buddyList.save();
			}			
		}		
		
		// Success sends only NewBuddy; each failure echoes the request with its code in r.
		if (r != 0) {
			final Message reply = message.clone();
			reply.put("r", r + "");
			u.getConnection().write(reply);
		}
	}
	
}
