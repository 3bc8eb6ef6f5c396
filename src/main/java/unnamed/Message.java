package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoBuffer;

/**
 * One element of the wire protocol: a name, attributes in the order they were set, text and child
 * elements. Its string form is its XML.
 */
public class Message implements Cloneable {
	private static final XmlConverter converter = new XmlConverter();

	private String name;
	private String text = "";
	private ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
	private ArrayList<Message> children = new ArrayList<Message>();
	/**
	 * Set on the detached Message that getChild returns for an attribute: its value is the attribute's.
	 */
	private NameValuePair attribute;

	public Message(String name) {
		this.name = name;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null: an element without text has "".
	 */
	public final String getText() {
		return attribute != null ? attribute.getValue() : text;
	}

	public final void setText(String text) {
		if (attribute != null) {
			attribute.setValue(text);
		} else {
			this.text = text;
		}
	}

	public final void setContent(String text) {
		setText(text);
	}

	public final String getValue() {
		return getText();
	}

	public final void setValue(String value) {
		setText(value);
	}

	/**
	 * Sets the attribute in place when present, else adds it last.
	 */
	public final void put(String name, String value) {
		NameValuePair pair = getAttribute(name);
		if (pair != null) {
			pair.setValue(value);
		} else {
			attributes.add(new NameValuePair(name, value));
		}
	}

	public final void setAttribute(String name, String value) {
		put(name, value);
	}

	public final void setField(String name, String value) {
		put(name, value);
	}

	public final void set(String name, String value) {
		put(name, value);
	}

	public final void addAttribute(String name, String value) {
		put(name, value);
	}

	public final void putAll(Map values) {
		for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
	}

	/**
	 * The attribute, or null.
	 */
	public final NameValuePair getAttribute(String name) {
		for (NameValuePair pair : attributes) {
			if (pair.getName().equals(name)) {
				return pair;
			}
		}
		return null;
	}

	public final NameValuePair getParam(String name) {
		return getAttribute(name);
	}

	public final NameValuePair getField(String name) {
		return getAttribute(name);
	}

	public final NameValuePair get(String name) {
		return getAttribute(name);
	}

	public final void removeAttribute(String name) {
		attributes.remove(getAttribute(name));
	}

	public final void remove(String name) {
		removeAttribute(name);
	}

	public final List getAttributes() {
		return attributes;
	}

	public final void add(Message child) {
		children.add(child);
	}

	public final void addChild(Message child) {
		add(child);
	}

	public final void appendChild(Message child) {
		add(child);
	}

	public final List<Message> getChildren() {
		return children;
	}

	/**
	 * The first child element with this name. Callers also read attributes through it: without such
	 * a child, an attribute of this name comes back as a detached Message whose value reads and
	 * writes the attribute. Null when there is neither.
	 */
	public final Message getChild(String name) {
		for (Message child : children) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		NameValuePair pair = getAttribute(name);
		if (pair == null) {
			return null;
		}
		Message value = new Message(name);
		value.attribute = pair;
		return value;
	}

	public final Message getItem(String name) {
		return getChild(name);
	}

	public final Message findChild(String name) {
		return getChild(name);
	}

	public final Message getSubMessage(String name) {
		return getChild(name);
	}

	public final Message getOrCreateChild(String name) {
		Message child = getChild(name);
		if (child == null) {
			add(child = new Message(name));
		}
		return child;
	}

	/**
	 * A deep copy: changing it leaves this message as it was.
	 */
	@Override
	public Message clone() {
		Message copy = new Message(name);
		copy.text = getText();
		for (NameValuePair pair : attributes) {
			copy.attributes.add(new NameValuePair(pair.getName(), pair.getValue()));
		}
		for (Message child : children) {
			copy.children.add(child.clone());
		}
		return copy;
	}

	/**
	 * The UTF-8 XML followed by one 0x00 byte, ready to read.
	 */
	public final IoBuffer toBuffer() {
		return IoBuffer.wrap((java.nio.ByteBuffer) XmlConverter.appendNull(converter.toBytes(this)).flip());
	}

	/**
	 * The compressed form: the byte count, CRLF, then the zlib-compressed XML and its 0x00.
	 */
	public final IoBuffer toCompressedBuffer() {
		return IoBuffer.wrap((java.nio.ByteBuffer) XmlConverter.prefixWithLength(XmlConverter.appendNull(converter.toBytes(this))).flip());
	}

	@Override
	public String toString() {
		return XmlConverter.decodeUtf8(converter.toBytes(this));
	}
}
