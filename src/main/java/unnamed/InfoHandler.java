package unnamed;

/**
 * A registered user edits its own profile where the group lets users keep a custom profile
 * (ecp): its location (l) and signature (s) go into its entry and its stored record, and the
 * request comes back with them.
 */
public class InfoHandler extends BaseHandler {
	public final void handle(ClientConnection connection, Object message) {
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		// A guest has no stored profile to edit.
		if (!user.getRoom().isCustomProfileEnabled() || user.isGuest()) {
			return;
		}
		Message request = (Message) message;
		if (request.getAttribute("l") != null) {
			user.profile.setLocation(request.getAttribute("l").getValue());
		}
		if (request.getAttribute("s") != null) {
			user.profile.setSignature(request.getAttribute("s").getValue());
		}
		user.saveProfile(user.profile.toRecord());
		Message reply = request.clone();
		reply.put("l", user.profile.getLocation());
		reply.put("s", user.profile.getSignature());
		connection.write(reply);
	}
}
