package unnamed;

public final class QuitVideoHandler extends BaseHandler {
	@Override
	public final void handle(final ClientConnection conn, final Object arg1) {
		Message msg = (Message)arg1;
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
		// Nothing is sent if vn is not a member or if closeVideo(cn) returns false. Otherwise the
		// member vn receives QuitVideo with n set to cn.
		RoomUser owner = room.findUser(vn);
		if (owner != null) {
			if (owner.closeVideo(cn)) {
				Message xmlQuitVideo = new Message("QuitVideo");
				xmlQuitVideo.setAttribute("n", cn);
				owner.getConnection().write(xmlQuitVideo);
			}
		}
	}
}
