package unnamed;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.XmlFile;

/**
 * An admin's change of one setting of a group module, as EditHandWritingCommand makes it: the
 * attribute of Modules/<module> in server.xml is saved first and the group's setting follows. The
 * request comes back with result 0 (done), 1 (error) or 2 (the module is not licensed).
 */
public abstract class EditModuleHandler extends BaseHandler {

	private static final Logger LOG = Logger.getLogger(EditModuleHandler.class);

	private final String module;
	private final String attribute;
	private final String requestAttribute;
	private final String label;
	private final String[] resultMessages;

	protected EditModuleHandler(String module, String attribute, String requestAttribute, String label, String resultName) {
		this.module = module;
		this.attribute = attribute;
		this.requestAttribute = requestAttribute;
		this.label = label;
		this.resultMessages = new String[] { "EDIT_" + resultName + "_SUCCESS", "EDIT_" + resultName + "_ERROR",
				"EDIT_" + resultName + "_NOT_ACTIVE_MODULE" };
	}

	protected abstract boolean isLicensed(UserInfo license);

	/**
	 * The setting as server.xml holds it.
	 */
	protected abstract String getValue(ChatGroup group);

	protected abstract void setValue(ChatGroup group, String value);

	/**
	 * The request's value as server.xml holds it: by default "1" is On, all else Off.
	 */
	protected String toXmlValue(String value) {
		return value.equals("1") ? "On" : "Off";
	}

	@Override
	public final void handle(ClientConnection connection, Object message) {
		Message request = (Message) message;

		RoomUser user = this.checkUser(connection, message);
		if (user == null) {
			return;
		} else if (!user.isAuthenticated()) {
			SessionUtil.disconnect(connection);
			return;
		}

		ChatGroup group = user.getGroup();

		// Without edit permission the attempt is only logged and no reply is sent.
		if (!user.hasEditPermission()) {
			LogHub.getInstance().log(
					new LogEvent(new LogSource(LOG), "edit " + label + " module, no permission - " + user.getNickname(), 0));
			return;
		}

		int editResult = 0;
		try {
			if (isLicensed(group.getServerConfig().getLicense())) {
				String value = toXmlValue(request.getAttribute(requestAttribute).getValue());
				synchronized (group.getLock()) {
					Element element = group.getXmlDocument().getRootElement().getChild("Modules").getChild(module);
					element.setAttribute(attribute, value);
					if (XmlFile.save(group.getXmlDocument(), group.getXmlPath())) {
						setValue(group, value);
					} else {
						editResult = 1;
						element.setAttribute(attribute, getValue(group));
					}
				}
			} else {
				editResult = 2;
			}
		} catch (Exception ex) {
			editResult = 1;
		}

		Message notice = request.clone();
		notice.setAttribute("result", String.valueOf(editResult));
		user.getSession().send(notice);
		group.logMessage(user.getNickname() + "[ip: " + user.getIp() + "] edit " + label + " module -- "
				+ resultMessages[editResult]);
	}
}
