package com.alsara.core.util;

import org.jdom.Document;
import org.jdom.Element;

/**
 * XmlFile under the names some callers use.
 */
public final class XmlUtil {
	private XmlUtil() {
	}

	public static boolean saveDocument(Document doc, String path) {
		return XmlFile.save(doc, path);
	}

	public static Element toClientElement(Element element) {
		return XmlFile.convert(element);
	}
}
