package unnamed;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

/**
 * The super admins of the hosting API: logins that are admins in every hosted group. They are
 * kept in the super admins' file as a group keeps its admins, one user element each (name,
 * passwd, md5), beside the addresses their API may be used from (allow-access-from).
 */
public final class SuperAdminRegistry {
	private static final Logger logger = Logger.getLogger(SuperAdminRegistry.class);

	private static final CopyOnWriteArrayList<AccessRule> admins = new CopyOnWriteArrayList<AccessRule>();

	/** The addresses that AuthChecker lets use the API. */
	static final CopyOnWriteArrayList<String> hosts = new CopyOnWriteArrayList<String>();

	/**
	 * Entry i names result i of add, remove and changePassword.
	 */
	public static final String[] names = { "", "SUPER_ADMIN_SUCCESS", "SUPER_ADMIN_NOT_EXIST", "SUPER_ADMIN_ALREADY_EXIST",
			"SUPER_ADMIN_FAILED" };

	private static Document document = new Document(new Element("superadmin"));

	public SuperAdminRegistry() {
		admins.clear();
		hosts.clear();
		try {
			document = XmlFile.read(new File(Defaults.superAdminPath));
			for (Object o : document.getRootElement().getChildren("user")) {
				Element user = (Element) o;
				admins.add(new AccessRule(user.getAttributeValue("name"), user.getAttributeValue("passwd"),
						"on".equalsIgnoreCase(user.getAttributeValue("md5"))));
			}
			for (Object ip : document.getRootElement().getChild("allow-access-from").getChildren()) {
				hosts.add(((Element) ip).getText().trim());
			}
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(logger), "load " + Defaults.superAdminPath + " error: " + e, 2));
		}
	}

	/**
	 * The super admin of this name (in any case), or null.
	 */
	public static AccessRule find(String name) {
		for (AccessRule admin : admins) {
			if (admin.getName().equalsIgnoreCase(name)) {
				return admin;
			}
		}
		return null;
	}

	/**
	 * 1 added, 3 the name is taken, 4 a blank name or password or the file could not be written.
	 */
	public static synchronized int add(String name, String password) {
		if (name.length() == 0 || password.length() == 0) {
			return 4;
		}
		if (find(name) != null) {
			return 3;
		}
		admins.add(new AccessRule(name, ChatServer.util.md5(password), true));
		return save();
	}

	/**
	 * 1 removed, 2 no such super admin, 4 the super admin removing itself or the file could not be
	 * written.
	 */
	public static synchronized int remove(String name, String by) {
		AccessRule admin = find(name);
		if (admin == null) {
			return 2;
		}
		if (admin.getName().equalsIgnoreCase(by)) {
			return 4;
		}
		admins.remove(admin);
		return save();
	}

	/**
	 * 1 changed, 2 no such super admin, 4 a blank password or the file could not be written.
	 */
	public static synchronized int changePassword(String name, String password) {
		AccessRule admin = find(name);
		if (admin == null) {
			return 2;
		}
		if (password.length() == 0) {
			return 4;
		}
		admin.setPassword(ChatServer.util.md5(password));
		admin.lock(true);
		return save();
	}

	private static int save() {
		Element root = document.getRootElement();
		root.removeChildren("user");
		for (AccessRule admin : admins) {
			Element user = new Element("user");
			user.setAttribute("name", admin.getName());
			user.setAttribute("passwd", admin.getPassword());
			user.setAttribute("md5", admin.isLocked() ? "On" : "Off");
			root.addContent(user);
		}
		return XmlFile.write(document, Defaults.superAdminPath) ? 1 : 4;
	}

	/**
	 * Appends one item (userid) per super admin to the reply and returns it.
	 */
	public static Message fill(Message reply) {
		for (AccessRule admin : admins) {
			Message item = new Message("item");
			item.setAttribute("userid", admin.getName());
			reply.addChild(item);
		}
		return reply;
	}
}
