package unnamed;

import java.util.HashMap;

/**
 * The path each HTTP resource is served at, and the content type of a path by its extension.
 */
public final class ResourcePaths {
	private final HashMap<String, String> contentTypes = new HashMap<String, String>();

	public ResourcePaths() {
		contentTypes.put("html", "text/html");
		contentTypes.put("htm", "text/html");
		contentTypes.put("txt", "text/plain");
		contentTypes.put("css", "text/css");
		contentTypes.put("js", "application/x-javascript");
		contentTypes.put("xml", "text/xml");
		contentTypes.put("swf", "application/x-shockwave-flash");
		contentTypes.put("jpg", "image/jpeg");
		contentTypes.put("jpeg", "image/jpeg");
		contentTypes.put("gif", "image/gif");
		contentTypes.put("png", "image/png");
	}

	public static String resolve(String name) {
		return "/" + name;
	}

	/**
	 * The content type of the path's extension, or null when it is not known.
	 */
	public final String getContentType(String path) {
		return contentTypes.get(path.substring(path.lastIndexOf('.') + 1).toLowerCase());
	}
}
