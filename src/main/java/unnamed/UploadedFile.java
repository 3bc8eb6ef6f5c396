package unnamed;

/**
 * A file read from an upload: its name and its bytes as ISO-8859-1 chars, both null when it could
 * not be read.
 */
public final class UploadedFile {
	private final String name;
	private final Object content;

	public UploadedFile(String name, Object content, Exception exception) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return name;
	}

	public Object getContent() {
		return content;
	}
}
