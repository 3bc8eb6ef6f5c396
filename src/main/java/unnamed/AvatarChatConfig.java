package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;

/**
 * A group's visual avatar chat module: on or off, and its scenes (a name and the file of each).
 */
public final class AvatarChatConfig {
	private boolean enabled = false;
	private final CopyOnWriteArrayList<KeyValueHolder> rooms = new CopyOnWriteArrayList<KeyValueHolder>();

	public AvatarChatConfig(ChatGroup group) {
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addRoom(KeyValueHolder room) {
		rooms.add(room);
	}

	public void clearRooms() {
		rooms.clear();
	}

	/**
	 * Adds the scenes of "room" elements with name and url.
	 */
	public void loadRooms(List elements) {
		for (Iterator i = elements.iterator(); i.hasNext();) {
			Element element = (Element) i.next();
			KeyValueHolder room = new KeyValueHolder();
			room.setKey(element.getAttributeValue("name", ""));
			room.setValue(element.getAttributeValue("url", ""));
			addRoom(room);
		}
	}

	/**
	 * The client form: "vac" with e 1/0 and a "r" (name n, url u) per scene.
	 */
	public Message toMessage() {
		Message message = new Message("vac");
		message.put("e", enabled ? "1" : "0");
		for (KeyValueHolder room : rooms) {
			Message scene = new Message("r");
			scene.put("n", room.getKey());
			scene.put("u", room.getValue());
			message.add(scene);
		}
		return message;
	}

	/**
	 * The scene a visual chat client is in unless it names one: the first, or "" when there is none.
	 */
	public String getDefaultSlot() {
		return rooms.isEmpty() ? "" : rooms.get(0).getKey();
	}

	/**
	 * The server.xml form: "visual-avatar-chat" with enable On/Off and a "room" per scene.
	 */
	public Element toElement() {
		Element element = new Element("visual-avatar-chat");
		element.setAttribute("enable", enabled ? "On" : "Off");
		for (KeyValueHolder room : rooms) {
			element.addContent(new Element("room").setAttribute("name", room.getKey()).setAttribute("url", room.getValue()));
		}
		return element;
	}
}
