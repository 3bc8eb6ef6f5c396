package unnamed;

import java.io.StringReader;

import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.jdom.input.SAXBuilder;

/**
 * Splits the bytes of a connection into frames that each end with a 0x00 byte and decodes each
 * frame, UTF-8 XML, into a Message. Bytes of an unfinished frame wait in the session's buffer.
 */
public final class ZeroTerminatedDecoder implements ProtocolDecoder {
	private static final String CONTEXT = ZeroTerminatedDecoder.class.getName() + ".context";

	public final void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		AutoExpandBuffer context = (AutoExpandBuffer) session.getAttribute(CONTEXT);
		if (context == null) {
			context = new AutoExpandBuffer(this);
			session.setAttribute(CONTEXT, context);
		}
		int start = in.position();
		int limit = in.limit();
		while (in.hasRemaining()) {
			if (in.get() != 0) {
				continue;
			}
			int end = in.position();
			in.position(start).limit(end - 1);
			context.append(in);
			in.limit(limit).position(end);
			start = end;

			IoBuffer frame = context.getBuffer().flip();
			String xml = XmlConverter.decodeUtf8(frame.buf()).trim();
			frame.clear();
			if (xml.length() > 0) {
				out.write(AppContext.getInstance().getXmlConverter().toMessage(new SAXBuilder().build(new StringReader(xml))));
			}
		}
		in.position(start);
		context.append(in);
	}

	public final void finishDecode(IoSession session, ProtocolDecoderOutput out) {
	}

	public final void dispose(IoSession session) {
		session.removeAttribute(CONTEXT);
	}
}
