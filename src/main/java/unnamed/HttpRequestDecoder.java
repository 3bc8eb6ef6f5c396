package unnamed;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.asyncweb.common.HttpRequest;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Reads an HTTP request once its head and its Content-Length of body have come: the URI, the
 * headers, the body, and the parameters of the query and of a url-encoded form.
 */
final class HttpRequestDecoder extends CumulativeProtocolDecoder {
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	@Override
	protected final boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		byte[] bytes = new byte[in.remaining()];
		// Read and put back: the buffer that gathers a request sent in parts refuses duplicate().
		in.mark();
		in.get(bytes);
		in.reset();
		String text = new String(bytes, LATIN1);
		int headLength = text.indexOf("\r\n\r\n") + 4;
		if (headLength < 4) {
			return false;
		}
		String[] lines = text.substring(0, headLength - 4).split("\r\n");
		HttpRequest request = new HttpRequest(new URI(lines[0].split(" ")[1]));
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			request.addHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		String length = request.getHeader("Content-Length");
		int end = headLength + (length == null ? 0 : Integer.parseInt(length));
		if (bytes.length < end) {
			return false;
		}
		in.skip(end);
		byte[] body = Arrays.copyOfRange(bytes, headLength, end);
		request.setContent(IoBuffer.wrap(body));
		addParameters(request, request.getRequestUri().getRawQuery());
		String type = request.getHeader("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParameters(request, new String(body, LATIN1));
		}
		out.write(request);
		return true;
	}

	private static void addParameters(HttpRequest request, String query) throws Exception {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.length() > 0) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				request.addParameter(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
	}
}
