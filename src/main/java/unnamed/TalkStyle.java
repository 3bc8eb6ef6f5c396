/*
 * Per-user text style for chat messages: bold, underline and italic as integers, plus a color, a
 * font size and a font face. load reads the TalkMsg item from the user's stored record. When that
 * item is missing, load first builds one from the current field values and hands it to
 * user.addToRoom. toConfigItem writes the same attributes back out.
 */
package unnamed;

public final class TalkStyle {
	
	private RoomUser user;

	private int bold = 0;
	
	private int underline = 0;
	
	private int italic = 0;

	private String color = "";

	private int fontSize = 0;
	
	private String fontFace = "";
	
	public TalkStyle(RoomUser user) {
		this.user = user;
		
	}
	
	public final void load() {
		Message record = AppContext.getInstance().getStore().find(this.user.getRoomKey());
				
		Message config = record.getItem("TalkMsg");
		// The default item has no fontSize attribute, so the optional read below leaves fontSize
		// as it was.
		if (config == null) {
			config = new Message("TalkMsg");
			config.setAttribute("b", String.valueOf(this.bold));
			config.setAttribute("u", String.valueOf(this.underline));
			config.setAttribute("i", String.valueOf(this.italic));
			config.setAttribute("color", this.color);
			config.setAttribute("fontFace", this.fontFace);
			this.user.addToRoom(config);
		}
		
		try {
			// Each number is parsed on its own, so a missing or non-numeric value leaves that
			// field unchanged instead of failing the whole load.
			this.bold = Integer.parseInt(config.getAttribute("b").getValue());
		} catch (Exception e) {
		}
		try {
			this.underline = Integer.parseInt(config.getAttribute("u").getValue());
		} catch (Exception e) {
		}
		try {
			this.italic = Integer.parseInt(config.getAttribute("i").getValue());
		} catch (Exception e) {
		}
		// Color is read without a null check or a catch, so an item without it makes load throw.
		this.color = config.getAttribute("color").getValue();
		
		// fontSize and fontFace are optional, and when absent their fields keep their values.
		if (config.getAttribute("fontSize") != null) {
			try {
				this.fontSize = Integer.parseInt(config.getAttribute("fontSize").getValue());
			} catch (Exception e) {
			}
		}
		
		if (config.getAttribute("fontFace") != null) {
			this.fontFace = config.getAttribute("fontFace").getValue();
		}
	}
	
	public final Message toConfigItem() {
		Message config = new Message("TalkMsg");
		config.setAttribute("b", String.valueOf(this.bold));
		config.setAttribute("u", String.valueOf(this.underline));
		config.setAttribute("i", String.valueOf(this.italic));
		config.setAttribute("color", this.color);
		// Unlike the default item built in load, this always includes fontSize.
		config.setAttribute("fontSize", String.valueOf(this.fontSize));
		config.setAttribute("fontFace", this.fontFace);
		return config;
	}

	public final void setColor(String color) {
		this.color = color;
	}

	public final void setItalic(int italic) {
		this.italic = italic;
	}

	public final void setUnderline(int underline) {
		this.underline = underline;
	}

	public final void setBold(int bold) {
		this.bold = bold;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public final void setFontFace(String fontFace) {
		this.fontFace = fontFace;
	}
}
