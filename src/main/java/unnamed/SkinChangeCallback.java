/*
 * Login callback that, whatever the result, finishes the owner's login and sends login result 5.
 * Unless the code is 2, it first removes the owner's ticket from the user's error messages.
 */
package unnamed;

import com.alsara.jchat.util.ResponseParser;

final class SkinChangeCallback extends ResponseParser {

	private LoginCallback owner;
	private final ChatGroup server;
	private final Message request;

	SkinChangeCallback(LoginCallback owner, RoomUser client, String currentRoomId, ChatGroup server,
			Message request) {
		super(client, currentRoomId);
		this.owner = owner;
		this.server = server;
		this.request = request;
	}

	public final void onResult(int errCode, Exception exception) {
		switch (errCode) {
		case 2:
			break;
		default: {
			user.errorMessage.remove(owner.ticket);
			break;
		}
		}

		owner.finishLogin(this.server, this.request);
		owner.sendLoginResult(5, server, request);

	}
}
