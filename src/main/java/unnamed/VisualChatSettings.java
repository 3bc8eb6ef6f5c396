package unnamed;

import org.jdom.Element;

/**
 * A room's visual (avatar) chat: on or off and its background. Avatars move only in such a room.
 */
public final class VisualChatSettings {
	private final ChatRoom room;
	private boolean enabled = false;
	private String background = "";

	public VisualChatSettings(ChatRoom room) {
		this.room = room;
	}

	public ChatRoom getRoom() {
		return room;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public boolean isMovable() {
		return enabled;
	}

	/**
	 * The stored form: "visual-avatar-chat-room" with enable On/Off and background.
	 */
	public Element toElement() {
		Element element = new Element("visual-avatar-chat-room");
		element.setAttribute("enable", enabled ? "On" : "Off");
		element.setAttribute("background", background);
		return element;
	}

	/**
	 * The client form: "vacr" with e 1/0 and b, the background.
	 */
	public Message toMessage() {
		Message message = new Message("vacr");
		message.put("e", enabled ? "1" : "0");
		message.put("b", background);
		return message;
	}

	/**
	 * Takes the settings from the client form.
	 */
	public void load(Message message) {
		enabled = message.getAttribute("e").getValue().equals("1");
		background = message.getAttribute("b").getValue();
	}
}
