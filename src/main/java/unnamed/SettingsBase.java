package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;

/**
 * A setting with a list of items (a room's songs), each kept as a Message with the name and
 * attributes it was loaded with, in the stored XML or from a client.
 */
public abstract class SettingsBase {
	private final CopyOnWriteArrayList<Message> items = new CopyOnWriteArrayList<Message>();

	public final void clear() {
		items.clear();
	}

	/**
	 * Adds the items of a list of XML elements or Messages.
	 */
	public final void loadRooms(List items) {
		for (Iterator i = items.iterator(); i.hasNext();) {
			Object item = i.next();
			this.items.add(item instanceof Element ? AppContext.getInstance().getXmlConverter().toMessage((Element) item) : ((Message) item).clone());
		}
	}

	public final Message[] getRooms() {
		return items.toArray(new Message[0]);
	}

	protected final Element makeRoomElement(Message item) {
		return AppContext.getInstance().getXmlConverter().toElement(item);
	}

	protected final Message makeConfigItem(Message item) {
		return item.clone();
	}

	public abstract void load(Message config);
}
