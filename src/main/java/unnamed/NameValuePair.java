package unnamed;

/**
 * A mutable pair. The empty-string defaults are always overwritten by the constructor arguments,
 * which may be null.
 */
public final class NameValuePair
    implements Cloneable {

	private String name = "";
	private String value = "";

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	public final String getName() {
		return name;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final String getValue() {
		return value;
	}
	public final void setValue(String value) {
		this.value = value;
	}
	public final String getText() {
		return value;
	}
	public final String asString() {
		return value;
	}

}
