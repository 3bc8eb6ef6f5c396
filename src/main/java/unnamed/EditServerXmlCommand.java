package unnamed;

import com.alsara.core.util.XmlFile;

/**
 * EditServerXmlAPI: writes group g's server.xml from the request's text, the XML as
 * GetServerXmlAPI sends it. result: writeXmlMessages (3 when the text is no XML).
 */
public class EditServerXmlCommand extends HostingApiHandler {
	public EditServerXmlCommand() {
		super("g", "edit server xml", GroupManager.writeXmlMessages);
	}

	protected int execute(String group, Message request, Message reply) {
		try {
			return ServerContext.getResponseSender().saveServerXml(group, XmlFile.parse(request.getText().getBytes("UTF-8")));
		} catch (Exception e) {
			return 3;
		}
	}
}
