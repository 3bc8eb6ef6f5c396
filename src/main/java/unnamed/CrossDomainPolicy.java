package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.jchat.ChatServer;

public final class CrossDomainPolicy {
	private Message policyDocument = null;
	private CopyOnWriteArrayList allowedDomains = new CopyOnWriteArrayList();

	public final void build() {
		String allowPorts = String.valueOf(ChatServer.primaryServerPort);
		if (ChatServer.secondaryEnabled) {
			allowPorts += "," + String.valueOf(ChatServer.secondaryServerPort);
		}

		// cross-domain-policy with a single allow-access-from entry
		Element root = new Element("cross-domain-policy");
		Element element1 = new Element("allow-access-from");
		element1.setAttribute("domain", "*");
		element1.setAttribute("to-ports", allowPorts);
		root.addContent(element1);

		// a "*" entry grants access to every domain
		for (Iterator i = allowedDomains.iterator(); i.hasNext();) {
			String d = (String) i.next();
			if (!d.equals("*"))
				continue;
			// full access
			ChatServer.allowAllHosts = true;
			break;
		}

		Document doc = new Document(root);
		policyDocument = AppContext.getInstance().getXmlFile().toMessage(doc);

	}

	public final Message getPolicy() {
		return this.policyDocument;
	}

	public final void addAllowedDomain(String domain) {
		this.allowedDomains.add(domain.toLowerCase());
	}

	public final void clearAllowedDomains() {
		this.allowedDomains.clear();
	}

	public final boolean isAllowedDomain(String remoteHostName) {
		boolean allowed = false;
		int i = remoteHostName.indexOf(":");
		if (i > 0) {
			remoteHostName = remoteHostName.substring(0, i);
		}

		// host match
		boolean remoteIsHostName = true;
		if (!HostUtil.isHostName(remoteHostName)) {
			remoteIsHostName = false;
		}

		// enumerate, look for match
		for (Iterator k = allowedDomains.iterator(); k.hasNext();) {
			String allowedString = (String) k.next();

			// *
			if (allowedString.equals("*")) {
				allowed = true;
				break;
			}

			// an IP address is allowed where an entry names it
			else if (remoteIsHostName && HostUtil.isIpLiteral(remoteHostName)) {
				if (!allowedString.equals(remoteHostName))
					continue;
				allowed = true; // Got IP
				break; // Stop the iteration

			} else {
				if (allowedString.substring(0, 2).equals("*."))
					allowedString = allowedString.substring(2);

				int p = remoteHostName.toLowerCase().indexOf(
						allowedString.toLowerCase());
				if (p < 0 || p != remoteHostName.length() - allowedString.length()
						|| (p > 0 && remoteHostName.charAt(p - 1) != '.'))
					continue; // Not found, or is not a whole name at end of the hostname
				allowed = true;
				break; // found it
			}
		}
		return allowed;
	}

}
