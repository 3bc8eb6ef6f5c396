package unnamed;

/**
 * The shared helpers the handlers reach through one instance.
 */
public final class AppContext {
	private static final AppContext instance = new AppContext();

	private final XmlConverter xmlConverter = new XmlConverter();

	private final UserStore store = new UserStore();

	public static AppContext getInstance() {
		return instance;
	}

	public static AppContext getContext() {
		return instance;
	}

	public XmlConverter getXmlConverter() {
		return xmlConverter;
	}

	public XmlConverter getXmlProvider() {
		return xmlConverter;
	}

	public XmlConverter getXmlManager() {
		return xmlConverter;
	}

	public XmlConverter getXmlFile() {
		return xmlConverter;
	}

	public UserStore getStore() {
		return store;
	}
}
