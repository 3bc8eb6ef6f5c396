package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Document;

import com.alsara.core.util.XmlFile;

/**
 * A settings file of the client (client.xml, a skin's skin.xml and color.xml): read as a Message,
 * checked for its required items, written back, and sent to the client with its element and
 * attribute names replaced by their short codes.
 */
public abstract class AbstractSettings {
	private final ArrayList<String> flagNames = new ArrayList<String>();
	private final ArrayList<String> elementNames = new ArrayList<String>();
	private final ArrayList<String> attributeNames = new ArrayList<String>();
	private final ArrayList<String> requiredKeys = new ArrayList<String>();
	private final LinkedHashMap<String, String> keyCodes = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> attributeCodes = new LinkedHashMap<String, String>();

	protected AbstractSettings() {
		populateKeys();
	}

	/**
	 * Fills the codes.
	 */
	protected abstract void populateKeys();

	protected final ArrayList<String> flagNames() {
		return flagNames;
	}

	protected final ArrayList<String> elementNames() {
		return elementNames;
	}

	protected final ArrayList<String> attributeNames() {
		return attributeNames;
	}

	protected final ArrayList<String> requiredKeys() {
		return requiredKeys;
	}

	protected final LinkedHashMap<String, String> keyCodes() {
		return keyCodes;
	}

	protected final LinkedHashMap<String, String> nameCodes() {
		return keyCodes;
	}

	protected final LinkedHashMap<String, String> attributeCodes() {
		return attributeCodes;
	}

	/**
	 * The file as a Message. Throws when it cannot be read or parsed, or lacks a required item.
	 */
	public final Message loadXml(String path) {
		Message xml;
		try {
			xml = AppContext.getInstance().getXmlConverter().toMessage(XmlFile.read(new File(path)));
		} catch (Exception e) {
			throw new IllegalArgumentException(path + ": " + e.getMessage(), e);
		}
		for (String key : requiredKeys) {
			if (xml.getChild(key) == null) {
				throw new IllegalArgumentException(path + ": no " + key);
			}
		}
		return xml;
	}

	public final boolean writeXml(Message xml, String path) {
		return XmlFile.write(new Document(AppContext.getInstance().getXmlConverter().toElement(xml)), path);
	}

	/**
	 * An empty section of this name, for convert to fill.
	 */
	public final Message getSection(String name) {
		return new Message(name);
	}

	/**
	 * The settings of a client's request, attributes under their codes, put as items (name and
	 * value) into the section that the request holds last (see getSection), which is returned.
	 */
	public final Message convert(Message request) {
		Message section = request.getChildren().get(request.getChildren().size() - 1);
		for (Object attribute : request.getAttributes()) {
			NameValuePair pair = (NameValuePair) attribute;
			String name = pair.getName();
			for (Map.Entry<String, String> code : keyCodes.entrySet()) {
				if (code.getValue().equals(pair.getName())) {
					name = code.getKey();
				}
			}
			Message item = new Message(name);
			item.put("value", pair.getValue());
			section.add(item);
		}
		return section;
	}

	/**
	 * Puts the items of one settings message into another: an item that it lacks is added, one
	 * that it has takes the new attributes when replace is true. Returns the one changed.
	 */
	public final Message merge(Message from, Message to, boolean replace) {
		for (Message item : from.getChildren()) {
			Message old = to.getChild(item.getName());
			if (old == null) {
				to.add(item.clone());
			} else if (replace) {
				for (Object attribute : item.getAttributes()) {
					NameValuePair pair = (NameValuePair) attribute;
					old.put(pair.getName(), pair.getValue());
				}
			}
		}
		return to;
	}

	/**
	 * A copy for the client: element and attribute names that have a code are replaced by it.
	 */
	public final Message prepareXml(Message xml) {
		String name = keyCodes.get(xml.getName());
		Message coded = new Message(name != null ? name : xml.getName());
		coded.setText(xml.getText());
		for (Object item : xml.getAttributes()) {
			NameValuePair pair = (NameValuePair) item;
			String code = attributeCodes.get(pair.getName());
			coded.put(code != null ? code : pair.getName(), pair.getValue());
		}
		for (Message child : xml.getChildren()) {
			coded.add(prepareXml(child));
		}
		return coded;
	}
}
