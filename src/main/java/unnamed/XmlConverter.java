package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.alsara.core.util.FileUtil;

public final class XmlConverter
{
  private static final Charset UTF8 = Charset.forName("utf-8");
  private static final byte[] CRLF = { 13, 10 };

  /**
   * CR and LF are dropped, not escaped. The double quote is escaped because attribute values are
   * double-quoted. A null string throws.
   */
  private static String escapeXml(String str)
  {
    StringBuffer buffer = new StringBuffer();
    int length = str.length();
    for (int i = 0; i < length; i++) {
      char c = str.charAt(i);
      switch (c) {
      case '&':
        buffer.append("&amp;");
        break;
      case '<':
        buffer.append("&lt;");
        break;
      case '>':
        buffer.append("&gt;");
        break;
      case '"':
        buffer.append("&quot;");
        break;
      case '\r':
      case '\n':
        break;
      default:
        buffer.append(c);
      }
    }
    return buffer.toString();
  }

  public final Document toDocument(Message message) {
    return new Document(toJdomElement(message));
  }

  public static String decodeUtf8(ByteBuffer buffer) {
    return UTF8.decode(buffer).toString();
  }

  public static ByteBuffer appendNull(ByteBuffer buffer) {
    // The returned buffer is left positioned at its end, so the caller must flip it before
    // reading.
    ByteBuffer dest = ByteBuffer.allocate(buffer.limit() + 1);
    dest.put(buffer);
    dest.put((byte)0);
    return dest;
  }

  public static ByteBuffer prefixWithLength(ByteBuffer buffer)
  {
    // The output is the decimal byte count, CRLF, then the bytes. 42 encoded bytes give "42\r\n"
    // followed by the 42 bytes.
    byte[] src = FileUtil.encodeBytes(buffer.array());

    byte[] len = Integer.toString(src.length).getBytes();
    ByteBuffer dest = ByteBuffer.allocate(len.length + CRLF.length + src.length);
    dest.put(len);
    dest.put(CRLF);
    dest.put(src);
    return dest;
  }

  public final ByteBuffer toBytes(Message message)
  {
    String data = toXmlString(message).toString();
    ByteBuffer buffer = UTF8.encode(data);

    return buffer;
  }

  private StringBuffer toXmlString(Message message)
  {
    // Builds the element by hand, with no XML declaration, escaping attributes and text and
    // nesting children recursively.
    StringBuffer xml = new StringBuffer();

    xml.append("<");
    xml.append(message.getName());
    List params = message.getAttributes();
    for (Object param : params) {
      NameValuePair nvp = (NameValuePair)param;
      xml.append(" ");
      xml.append(nvp.getName());
      xml.append("=\"");
      xml.append(escapeXml(nvp.getValue()));
      xml.append("\"");
    }
    xml.append(">");
    if (message.getText().length() > 0) {
      xml.append(escapeXml(message.getText()));
    }

    List children = message.getChildren();
    for (Iterator iterator = children.iterator(); iterator.hasNext(); ) { Object o = iterator.next();
      Message m = (Message)o;
      xml.append(toXmlString(m));
    }
    xml.append("</");
    xml.append(message.getName());
    xml.append(">");

    return xml;
  }

  /**
   * The element as a Message: its attributes in document order, its trimmed text and its child
   * elements.
   */
  public final Message toMessage(Element element)
  {
    Message message = new Message(element.getName());
    for (Object attribute : element.getAttributes()) {
      message.put(((Attribute)attribute).getName(), ((Attribute)attribute).getValue());
    }
    message.setText(element.getTextTrim());
    for (Object child : element.getChildren()) {
      message.add(toMessage((Element)child));
    }
    return message;
  }

  public final Message toMessage(Document document)
  {
    return toMessage(document.getRootElement());
  }

  public final Message fromElement(Element element)
  {
    return toMessage(element);
  }

  public final Message convert(Element element)
  {
    return toMessage(element);
  }

  /**
   * The element as XML text, on one line.
   */
  public final String format(Element element)
  {
    return new XMLOutputter(Format.getCompactFormat()).outputString(element);
  }

  public final Element toElement(Message message)
  {
    return toJdomElement(message);
  }

  public final Element toJdomElement(Message message)
  {
    Element e = new Element(message.getName());

    String text = message.getText();
    // Text is set only when non-empty. Attributes are added in list order.
    if (text.length() > 0) {
      e.setText(text);
    }
    List params = message.getAttributes();
    int size = params.size();

    for (int i = 0; i < size; i++) {
      NameValuePair nvp = (NameValuePair)params.get(i);
      e.setAttribute(nvp.getName(), nvp.getValue());
    }
    for (Message child : message.getChildren()) {
      e.addContent(toJdomElement(child));
    }
    return e;
  }
}
