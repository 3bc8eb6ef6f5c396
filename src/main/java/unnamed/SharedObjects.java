package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A group's named visual chat objects, each a Message of one kind ("so" shared, "po" private)
 * with its name in n. Nothing fills them yet: an object asked for with create is made empty.
 */
public final class SharedObjects {
	private final String kind;
	private final ConcurrentHashMap<String, Message> objects = new ConcurrentHashMap<String, Message>();

	public SharedObjects(String kind) {
		this.kind = kind;
	}

	/**
	 * The object of this name; when there is none, null, or with create a new empty one.
	 */
	public Message get(String name, boolean create) {
		Message object = objects.get(name);
		if (object == null && create) {
			object = new Message(kind);
			object.put("n", name);
			Message old = objects.putIfAbsent(name, object);
			if (old != null) {
				object = old;
			}
		}
		return object;
	}
}
