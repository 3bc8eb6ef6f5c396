/*
 * Music settings of one chat room: an enabled flag, an auto-play flag and song entries kept by the
 * base class. load fills them from a compact message with e, ap and child entries. toXml writes
 * them as a music element with On/Off attributes, and toConfigItem writes the compact form tagged
 * with the room id.
 */
package unnamed;

import org.jdom.Element;

public final class MusicSettings extends SettingsBase {

	private ChatRoom room;
	
	private boolean enabled = false;
	
	private boolean autoPlay = false;

	public MusicSettings(ChatRoom room) {
		this.room = room;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public final void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Songs for which no element is made are left out.
	 */
	public final Element toXml() {
		Element config = new Element("music");
		config.setAttribute("enable", this.enabled ? "On" : "Off");
		config.setAttribute("autoPlay", this.autoPlay ? "On" : "Off");

		Message[] songs = this.getRooms();
		for (int i = 0; i < songs.length; i++) {
			Element music = this.makeRoomElement(songs[i]);
			if (music != null) {
				config.addContent(music);
			}
		}
		
		return config;
	}

	@Override
	public final void load(Message config) {
		clear();
		// Anything but "1" reads as false. A missing e or ap attribute throws after clear has
		// already emptied the song entries.
		this.enabled = config.getAttribute("e").getValue().equalsIgnoreCase("1");
		this.autoPlay = config.getAttribute("ap").getValue().equalsIgnoreCase("1");
		this.loadRooms(config.getChildren());
	}
	
	public final Message toConfigItem() {
		// Uses 1/0 where toXml uses On/Off; this is the form that load reads back.
		Message config = new Message("m");
		config.setAttribute("rid", this.room.getRoomId());
		config.setAttribute("ap", this.autoPlay ? "1" : "0");
		config.setAttribute("e", this.enabled ? "1" : "0");

		Message[] songs = this.getRooms();
		for (int i = 0; i < songs.length; i++) {
			Message song = this.makeConfigItem(songs[i]);
			if (song != null) {
				config.addChild(song);
			}
		}
		
		return config;
	}
}
