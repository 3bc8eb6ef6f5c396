package unnamed;

import java.io.File;

import org.apache.asyncweb.common.DefaultHttpResponse;
import org.apache.asyncweb.common.HttpRequest;

import com.alsara.core.http.HttpConnection;

/**
 * Serves the files of a folder: the request path under the URL root names the file. The response
 * has the file's content type and cache headers; a path that names no file in the folder is not
 * found.
 */
public class HttpFileServiceHandler extends DataApiHandler {
	private final String urlRoot;
	protected final File directory;
	private final FileBufferFactory files = new FileBufferFactory();

	public HttpFileServiceHandler(String urlRoot, String directory) {
		this.urlRoot = urlRoot;
		this.directory = new File(directory);
	}

	public final void handle(ClientConnection connection, Object message) {
		HttpConnection httpConnection = (HttpConnection) connection;
		HttpRequest request = (HttpRequest) message;
		DefaultHttpResponse response = new DefaultHttpResponse();
		try {
			File file = findFile(request);
			if (file == null || !file.isFile() || !file.toPath().toAbsolutePath().normalize().startsWith(directory.toPath().toAbsolutePath().normalize())) {
				sendNotFound(httpConnection, request, response);
				return;
			}
			cacheHeaders.setFileCacheHeaders(file, response);
			String contentType = contentTypes.getContentType(file.getName());
			if (contentType != null) {
				response.setHeader("Content-Type", contentType);
			}
			sendResponse(httpConnection, request, response, files.readFile(file));
		} finally {
			httpConnection.close();
		}
	}

	/**
	 * The file that the request names, or null.
	 */
	protected File findFile(HttpRequest request) {
		String path = request.getRequestUri().getPath();
		return path.startsWith(urlRoot) ? new File(directory, path.substring(urlRoot.length())) : null;
	}
}
