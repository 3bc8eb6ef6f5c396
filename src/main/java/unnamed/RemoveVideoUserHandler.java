package unnamed;

/**
 * The owner of a video (vn) stops letting a user (cn) see it: that user is sent RemoveVideoUser
 * with n set to vn. The mirror of QuitVideoHandler, where the viewer leaves.
 */
public final class RemoveVideoUserHandler extends BaseHandler {
	@Override
	public final void handle(final ClientConnection conn, final Object arg1) {
		Message msg = (Message) arg1;
		RoomUser user;
		if ((user = this.resolveUser(conn, arg1)) == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(conn);
			return;
		}
		ChatGroup room = user.getRoom();

		String vn = msg.getAttribute("vn").getValue();
		String cn = msg.getAttribute("cn").getValue();
		RoomUser owner = room.findUser(vn);
		RoomUser viewer = room.findUser(cn);
		if (owner != null && viewer != null && owner.closeVideo(cn)) {
			Message xmlRemoveVideoUser = new Message("RemoveVideoUser");
			xmlRemoveVideoUser.setAttribute("n", vn);
			viewer.getConnection().write(xmlRemoveVideoUser);
		}
	}
}
