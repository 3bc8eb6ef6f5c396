package unnamed;

/**
 * One robot message of a room with its text style.
 */
public final class RobotMessageItem {
	private final boolean bold;
	private final boolean italic;
	private final boolean underline;
	private final String color;
	private final int size;
	private final String text;
	private final boolean enabled;

	/**
	 * A plain message, enabled, in the default style.
	 */
	public RobotMessageItem(String text) {
		this(false, false, false, "", 12, text, true);
	}

	public RobotMessageItem(boolean bold, boolean italic, boolean underline, String color, int size, String text, boolean enabled) {
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.color = color;
		this.size = size;
		this.text = text;
		this.enabled = enabled;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public String getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public String getText() {
		return text;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
