package unnamed;

import org.jdom.Document;

/**
 * A group's name and its server.xml document, null when it could not be read.
 */
public final class GroupConfig {
	private final String groupName;
	private final Document document;

	public GroupConfig(String groupName, Document document) {
		this.groupName = groupName;
		this.document = document;
	}

	public String getGroupName() {
		return groupName;
	}

	public Document getDocument() {
		return document;
	}
}
