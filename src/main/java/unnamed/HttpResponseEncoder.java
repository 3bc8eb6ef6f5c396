package unnamed;

import java.nio.charset.Charset;

import org.apache.asyncweb.common.MutableHttpResponse;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes a response: its status line, its headers with the length of its body and with the
 * connection closing after it, and its body. A response with no body is ended by the closing,
 * and the chat messages written after it are its body, each framed as on TCP.
 */
final class HttpResponseEncoder extends ProtocolEncoderAdapter {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public final void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		if (message instanceof Message) {
			out.write(((Message) message).toBuffer());
			return;
		}
		MutableHttpResponse response = (MutableHttpResponse) message;
		IoBuffer content = (IoBuffer) response.getContent();
		if (content != null) {
			response.setHeader("Content-Length", String.valueOf(content.remaining()));
		}
		response.setHeader("Connection", "close");
		IoBuffer buf = IoBuffer.allocate(256).setAutoExpand(true);
		buf.putString("HTTP/1.1 " + response.getStatus().getCode() + " ", HttpMessageWriter.US_ASCII.newEncoder());
		HttpMessageWriter.writeHeaderValue(buf, response.getStatusReasonPhrase());
		HttpMessageWriter.writeCrlf(buf);
		HttpMessageWriter.writeHeaders(response, buf, UTF8.newEncoder());
		if (content != null) {
			HttpMessageWriter.writeContent(response, buf);
		}
		buf.flip();
		out.write(buf);
	}
}
