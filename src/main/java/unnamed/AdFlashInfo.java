package unnamed;

/**
 * A group's affiliate advert: on or off, its id and its text.
 */
public final class AdFlashInfo {
	private boolean enabled = false;
	private String id = "";
	private String adwords = "";

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAdwords() {
		return adwords;
	}

	public void setAdwords(String adwords) {
		this.adwords = adwords;
	}
}
