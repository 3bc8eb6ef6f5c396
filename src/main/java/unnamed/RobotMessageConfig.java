/*
 * Configuration for periodic robot messages: an interval (default 300), an enabled flag, the full
 * message list and a separate list of the items that were enabled at construction. nextMessage
 * walks the enabled items in a round-robin order. lastSent is stored for callers that time the
 * sends. Both serializers write every message, enabled or not: toConfigItem uses long attribute
 * names with On/Off, and toConfigItemRm uses short names with 1/0.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RobotMessageConfig {
	
	private int	interval;
	
	/**
	 * Index of the next active message; after each successful call it stays below activeCount.
	 */
	private int nextIndex = 0;
	
	private boolean enabled = false;
	
	private CopyOnWriteArrayList messages;
	
	/**
	 * Only the constructor fills this list, so later changes to messages or to an item's enabled
	 * state do not reach the rotation.
	 */
	private CopyOnWriteArrayList activeMessages = new CopyOnWriteArrayList();
	
	/**
	 * Size of activeMessages taken at construction and used as the wrap point in nextMessage.
	 */
	private int	activeCount = 0;
	
	private long lastSent = 0;
	
	public RobotMessageConfig() {
		this(300, new CopyOnWriteArrayList(), false);
	}
	
	public RobotMessageConfig(int interval, CopyOnWriteArrayList messages, boolean enabled) {
		this.interval = interval;
		this.messages = messages;
		for (Iterator iter = this.messages.iterator(); iter.hasNext(); ) {
			RobotMessageItem item = (RobotMessageItem)iter.next();
			if (item.isEnabled()) {
				this.activeMessages.add(item);
			}
		}
		this.activeCount = this.activeMessages.size();

		this.enabled = enabled;
	}
	
	public final RobotMessageItem nextMessage() {
		RobotMessageItem next = null;
		// With no active items the result is null.
		if (this.activeCount > 0) {
			try {
				next = (RobotMessageItem)this.activeMessages.get(this.nextIndex);
				this.nextIndex++;
				// With 3 active items, calls return indexes 0, 1 and 2, and then nextIndex wraps
				// to 0.
				if (this.nextIndex >= this.activeCount) {
					this.nextIndex = 0;
				}
			} catch (Exception e) {
				// If get or the cast fails, the result is null and nextIndex stays where it was,
				// because the increment comes after get.
				next = null;
			}
		}
		return next;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Returns the live list, so changing it does not update the active rotation.
	 */
	public final CopyOnWriteArrayList getMessages() {
		return this.messages;
	}

	public final int getInterval() {
		return this.interval;
	}
	
	public final Message toConfigItem() {
		Message config = new Message("robot-message");
		config.setAttribute("enable", this.enabled ? "On" : "Off");
		config.setAttribute("interval", String.valueOf(this.interval));

		for (Iterator iter = this.messages.iterator(); iter.hasNext(); ) {
			RobotMessageItem item = (RobotMessageItem)iter.next();
			Message message = new Message("rtm");
			message.setAttribute("bold", item.isBold() ? "1" : "0");
			message.setAttribute("italic", item.isItalic() ? "1" : "0");
			message.setAttribute("underline", item.isUnderline() ? "1" : "0");
			message.setAttribute("color", item.getColor());
			message.setAttribute("size", String.valueOf(item.getSize()));
			message.setAttribute("enable", item.isEnabled() ? "On" : "Off");
			message.setText(item.getText());
			config.addChild(message);
		}
		
		return config;
	}
	
	/**
	 * Same content as toConfigItem, with short attribute names and 1/0 in place of On/Off.
	 */
	public final Message toConfigItemRm() {
		Message config = new Message("rm");
		config.setAttribute("en", this.enabled ? "1" : "0");
		config.setAttribute("in", String.valueOf(this.interval));

		for (Iterator iter = this.messages.iterator(); iter.hasNext(); ) {
			RobotMessageItem item = (RobotMessageItem)iter.next();
			Message message = new Message("rtm");
			message.setAttribute("b", item.isBold() ? "1" : "0");
			message.setAttribute("i", item.isItalic() ? "1" : "0");
			message.setAttribute("u", item.isUnderline() ? "1" : "0");
			message.setAttribute("c", item.getColor());
			message.setAttribute("s", String.valueOf(item.getSize()));
			message.setAttribute("en", item.isEnabled() ? "1" : "0");
			message.setText(item.getText());
			config.addChild(message);
		}
		
		return config;
	}

	public final long getLastSent() {
		return this.lastSent;
	}

	public final void setLastSent(long lastSent) {
		this.lastSent = lastSent;
	}
}
