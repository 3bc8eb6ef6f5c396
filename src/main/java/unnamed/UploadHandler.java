package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;

/**
 * Stores the file of a multipart upload under the data path. A request that the subclass does not
 * take is forbidden; a file that cannot be read, breaks the rule or is not of a type taken is not
 * found; a stored one answers "0".
 */
public abstract class UploadHandler extends DataApiHandler {
	private final MultipartParser parser;
	private final AbstractAcceptRule rule;
	protected final String dataPath;

	public UploadHandler(MultipartParser parser, AbstractAcceptRule rule, String dataPath) {
		this.parser = parser;
		this.rule = rule;
		this.dataPath = dataPath;
	}

	public final void handle(ClientConnection connection, Object message) {
		HttpConnection httpConnection = (HttpConnection) connection;
		HttpRequest request = (HttpRequest) message;
		DefaultHttpResponse response = new DefaultHttpResponse();
		try {
			if (!acceptsRequest(request)) {
				sendForbidden(httpConnection, request, response);
				return;
			}
			UploadedFile context = parser.parseMultipart(request);
			if (context.getContent() == null || !rule.matches(context) || !acceptsType(request, context)) {
				sendNotFound(httpConnection, request, response);
				return;
			}
			FileOutputStream out = new FileOutputStream(buildFilePath(request, context));
			try {
				out.write(((String) context.getContent()).getBytes("ISO-8859-1"));
			} finally {
				out.close();
			}
			sendResponse(httpConnection, request, response, zeroBuffer.duplicate());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			httpConnection.close();
		}
	}

	protected final void ensureDataDirectory(String path) {
		new File(path).mkdirs();
	}

	protected abstract boolean acceptsRequest(HttpRequest request);

	protected abstract String buildFilePath(HttpRequest request, UploadedFile context);

	protected abstract boolean acceptsType(HttpRequest request, UploadedFile context);
}
