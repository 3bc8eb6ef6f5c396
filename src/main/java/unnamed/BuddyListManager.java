package unnamed;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A buddylist manager is responsible for managing the buddy list of a session user.
 * 
 */
public final class BuddyListManager {

	/**
	 * the user this buddy list belongs to
	 */
	private RoomUser session;

	/**
	 * the user's room group, where its buddies are found online
	 */
	private ChatGroup roomGroup;

	/**
	 * the status of the user (client)
	 */
	private int status;

	/**
	 * the client group map
	 */
	private ConcurrentHashMap groups;

	/**
	 * Mirrors the status into the "st" attributes that exist. Ready users with permission stop
	 * there, and others send ChangeStatus and forward the reply to online buddies. Exceptions are
	 * swallowed, so the local status may change even if the broadcast fails.
	 */
	public final void setStatus(int status) {
		try {
			this.status = status;
			if (this.session.roomInfo.getAttribute("st") != null)
				this.session.roomInfo.getAttribute("st").setValue(String.valueOf(this.status));
			if (this.session.settings.getAttribute("st") != null)
				this.session.settings.getAttribute("st").setValue(String.valueOf(this.status));
			if (this.session.hasPermission() && this.session.isReady())
				return;

			Message request = new Message("ChangeStatus");
			request.setAttribute("id", this.session.getId());
			request.setAttribute("st", String.valueOf(this.status));
			Message response = this.session.sendRequest(request);
			this.broadcastStatus(response, 0);
		} catch (Exception e) {
		}
	}

	public final int getStatus() {
		return status;
	}

	/**
	 * initialize a BuddyListManager instance
	 * @param session
	 */
	public BuddyListManager(RoomUser session) {
		// keep reference to session
		this.session = session;
		// The room group is used later to find which buddies are online.
		this.roomGroup = this.session.getRoomGroup();

		// initialize client groups map
		this.groups = new ConcurrentHashMap();

		// should add a default group and buddy group
		BuddyGroup myFriends = new BuddyGroup("general");
		BuddyGroup otherFriends = new BuddyGroup("stranger");

		// add both to the map
		if (!this.hasGroup("general"))
			this.addGroup(myFriends);
		if (!this.hasGroup("stranger"))
			this.addGroup(otherFriends);
	}

	/**
	 * add the group to the buddylist manager
	 * 
	 * @param group
	 *            the client group
	 */
	public final void addGroup(BuddyGroup group) {
		// Groups are keyed by id, so adding an existing id replaces the old group. hasGroup and
		// getGroup take the same id.
		this.groups.put(group.getGroupId(), group);
	}

	/**
	 * return true if the group exists in the collection of groups
	 * 
	 * @param group
	 *            the string contains the group name
	 * 
	 * @return true if the group exists in the collection of groups
	 */
	public final boolean hasGroup(String group) {
		return this.groups.containsKey(group);
	}

	/**
	 * return the group stored with the group name
	 * 
	 * @param name
	 *            the string contains the group name
	 * 
	 * @return the group stored with the group name
	 */
	public final BuddyGroup getGroup(String name) {
		return (BuddyGroup) this.groups.get(name);
	}

	/**
	 * return the groups
	 * 
	 * @return the groups
	 */
	public final BuddyGroup[] getGroups() {
		// Returns a snapshot, so later map changes do not alter the array.
		return (BuddyGroup[]) this.groups.values().toArray(new BuddyGroup[this.groups.size()]);
	}

	/**
	 * return a buddylist message
	 * 
	 * return A buddylist message
	 */
	public final Message buildBuddyList(boolean updateStatus) {

		// initialize buddylist
		Message buddylist = new Message("buddylist");
		buddylist.setAttribute("st", "0");

		// iterate all groups
		BuddyGroup[] groups = this.getGroups();
		for (int index1 = 0; index1 < groups.length; index1++) {
			BuddyGroup group;

			// iterate all clients
			Message g = (group = groups[index1]).toMessage();
			Buddy[] clients = group.getClients();
			for (int index2 = 0; index2 < clients.length; index2++) {
				Buddy wrapper;
				// updateStatus decides whether toMessage receives the room group or null.
				if (updateStatus)
					g.appendChild(((wrapper = clients[index2]).toMessage(this.roomGroup)));
				else
					g.appendChild(((wrapper = clients[index2]).toMessage(null)));
			}

			// append sibling
			buddylist.appendChild(g);
		}

		return buddylist;
	}

	public final Message loadBuddyList() {

		Message buddylist;
		Message groups;

		// When the stored data has no "buddylist" child, an empty list with the two default groups
		// is built and stored on the session.
		if ((buddylist = (groups = AppContext.getInstance().getStore()
				.load(this.session.getSessionKey())).getChild("buddylist")) == null) {

			buddylist = new Message("buddylist");
			buddylist.setAttribute("st", "0");
			Message general = new Message("g");
			general.setAttribute("id", "general");
			Message stranger = new Message("g");
			stranger.setAttribute("id", "stranger");
			buddylist.appendChild(general);
			buddylist.appendChild(stranger);

			this.session.setBuddyList(buddylist);
		}

		return buddylist;
	}

	/**
	 * Puts the stored buddy list (loadBuddyList) into the groups: done at login.
	 */
	public final void load() {
		for (Message g : this.loadBuddyList().getChildren()) {
			BuddyGroup group = new BuddyGroup(g.getAttribute("id").getValue());
			for (Message b : g.getChildren()) {
				group.addClient(new Buddy(b.getAttribute("id").getValue(), b.getAttribute("n").getValue(), b.getAttribute("bl") != null));
			}
			this.addGroup(group);
		}
	}

	/**
	 * Stores the groups in the user's record, in the form loadBuddyList reads.
	 */
	public final void save() {
		this.session.setBuddyList(this.buildBuddyList(false));
	}

	public final Message appendStatus(Message message) {
		message.setAttribute("st", String.valueOf(this.status));
		return message;
	}

	/**
	 * broadcast a status message
	 * 
	 * @param message
	 *            the message to be broadcasted
	 * @param type
	 *            the broadcast mode: global? just channel?
	 */
	public final void broadcastStatus(Message message, int type) {

		// passed users buffer
		Vector passed = new Vector();

		// get all clients
		BuddyGroup[] groups = this.getGroups();

		// may status broadcast to same channel clients only
		ChatRoom channel;
		// Type 1 needs a channel to compare against, so without a room every online buddy is sent
		// the message.
		if ((channel = this.session.getChatRoom()) == null)
			type = 0;

		// iterate all clients
		for (int index1 = 0; index1 < groups.length; index1++) {
			Buddy[] clients = groups[index1].getClients();
			for (int index2 = 0; index2 < clients.length; index2++) {
				Buddy wrapper;
				RoomUser user;
				// Only buddies online in the room group are sent the message. Each account is sent
				// it once, even if listed in several groups.
				if ((user = this.roomGroup.findMember((wrapper = clients[index2])
						.getAccount())) != null && !passed.contains(wrapper.getAccount())) {
					
					// record
					passed.add(wrapper.getAccount());
					
					// build message
					ChatRoom target;
					ClientConnection connection; 
					
					// skip users in the same channel when type is 1
					if (type == 1  
							&& (target = user.getChatRoom()) != null 
							&& target.getRoomId().equals(channel.getRoomId())) 
					{ }
					else if ((connection = user.getConnection())
							.isConnected()) {
						connection.write(message);
					}
				}
			}
		}
	}

}
