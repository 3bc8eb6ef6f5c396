package unnamed;

/**
 * Turns stored XML elements into Messages and back, through the XmlConverter.
 */
public final class ElementCodec {
	private static final ElementCodec instance = new ElementCodec();

	public static ElementCodec getInstance() {
		return instance;
	}

	public XmlConverter getDecoder() {
		return AppContext.getInstance().getXmlConverter();
	}

	public XmlConverter getEncoder() {
		return AppContext.getInstance().getXmlConverter();
	}
}
