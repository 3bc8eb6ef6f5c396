/*
 * Mute settings that default to enabled, auto-mute on and a timeout of 60 * 1000 = 60000. clone
 * gives a copy with the same three values, and toConfigItem writes the flags as On/Off and the
 * timeout as a decimal string.
 */
package unnamed;

public final class MuteConfig implements Cloneable {

	private long timeout = 60 * 1000;

	private boolean enabled = true;

	private boolean autoMute = true;

	public final long getTimeout() {
		return this.timeout;
	}

	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isAutoMute() {
		return this.autoMute;
	}

	public final void setAutoMute(boolean autoMute) {
		this.autoMute = autoMute;
	}

	@Override
	public final MuteConfig clone() {
		try {
			// All three fields are primitives, so the copy shares no state with the original.
			MuteConfig config = (MuteConfig)super.clone();
			config.enabled = this.enabled;
			config.autoMute = this.autoMute;
			config.timeout = this.timeout;

			return config;
		} catch (CloneNotSupportedException e) {
			// Cannot happen because the class implements Cloneable; turning it into an error means
			// clone needs no throws clause.
			throw new InternalError();
		}
	}

	public final Message toConfigItem() {
		Message config = new Message("mute");
		config.setAttribute("enable", this.enabled ? "On" : "Off");
		config.setAttribute("autoMute", this.autoMute ? "On" : "Off");
		config.setAttribute("timeout", String.valueOf(this.timeout));
		return config;
	}
}
