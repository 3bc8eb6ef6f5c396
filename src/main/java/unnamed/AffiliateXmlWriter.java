package unnamed;

import org.jdom.Element;

/**
 * The server.xml form of a group's affiliate advert.
 */
public final class AffiliateXmlWriter {
	private AffiliateXmlWriter() {
	}

	public static Element toAffiliateElement(AdFlashInfo info) {
		Element element = new Element("affiliate");
		element.setAttribute("enable", info.isEnabled() ? "On" : "Off");
		element.setAttribute("id", info.getId());
		element.setAttribute("adwords", info.getAdwords());
		return element;
	}
}
