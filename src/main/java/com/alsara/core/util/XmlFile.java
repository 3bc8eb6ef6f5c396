package com.alsara.core.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Reads and writes JDOM documents. Readers throw on any error; writers report it as false.
 */
public final class XmlFile {
	private XmlFile() {
	}

	public static Document read(File file) throws JDOMException, IOException {
		return new SAXBuilder().build(file);
	}

	public static Document readDocument(File file) throws JDOMException, IOException {
		return read(file);
	}

	public static Document load(File file) throws JDOMException, IOException {
		return read(file);
	}

	public static Document load(URL url) throws JDOMException, IOException {
		return new SAXBuilder().build(url);
	}

	public static Document parse(byte[] data) throws JDOMException, IOException {
		return new SAXBuilder().build(new ByteArrayInputStream(data));
	}

	/**
	 * Reads the document found at a URL or file name.
	 */
	public static Document parse(String systemId) throws JDOMException, IOException {
		return new SAXBuilder().build(systemId);
	}

	public static String asString(Document doc) {
		return new XMLOutputter(Format.getCompactFormat()).outputString(doc);
	}

	/**
	 * Writes the document as indented UTF-8; attributes keep their order.
	 */
	public static boolean write(Document doc, String path) {
		try {
			OutputStream out = new FileOutputStream(path);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean save(Document doc, String path) {
		return write(doc, path);
	}

	public static boolean writeDocument(Document doc, String path) {
		return write(doc, path);
	}

	/**
	 * Drops the whitespace-only text between child elements, all the way down.
	 */
	public static void normalize(Element element) {
		Iterator it = element.getContent().iterator();
		while (it.hasNext()) {
			Object node = it.next();
			if (node instanceof Element) {
				normalize((Element) node);
			} else if (node instanceof Text && ((Text) node).getTextTrim().length() == 0 && !element.getChildren().isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * A detached, normalized copy of the element.
	 */
	public static Element convert(Element element) {
		Element copy = (Element) element.clone();
		normalize(copy);
		return copy;
	}
}
