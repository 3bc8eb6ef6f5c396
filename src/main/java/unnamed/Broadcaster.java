package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bot monitors that watch one chat room, with its switches for monitoring and for passing
 * private messages on.
 */
public final class Broadcaster {
	private final ChatRoom room;
	private final CopyOnWriteArrayList<Room> monitors = new CopyOnWriteArrayList<Room>();
	private boolean enabled = false;
	private boolean privateEnabled = false;

	public Broadcaster(ChatRoom room) {
		this.room = room;
	}

	public ChatRoom getRoom() {
		return room;
	}

	public ChatRoom getOwner() {
		return room;
	}

	public void setMonitorFlags(boolean enabled, boolean privateEnabled) {
		this.enabled = enabled;
		this.privateEnabled = privateEnabled;
	}

	/**
	 * Whether the room is monitored: its chat goes to the bots and theirs comes into it.
	 */
	public boolean isNormalMode() {
		return enabled;
	}

	/**
	 * Whether private messages go to the bots too.
	 */
	public boolean includesPrivate() {
		return privateEnabled;
	}

	/**
	 * Passes a chat message on to the bots watching the room, each with the monitor's account,
	 * except to the monitor of the account it came from (if any).
	 */
	public void send(Message message, String fromAccount) {
		if (!enabled) {
			return;
		}
		for (Room monitor : monitors) {
			if (monitor.getKey().equalsIgnoreCase(fromAccount)) {
				continue;
			}
			ClientSession bot = com.alsara.jchat.ChatServer.findApplicationByPath(monitor.getId());
			if (bot != null) {
				Message copy = message.clone();
				copy.put("msgr", monitor.getKey());
				bot.send(copy);
			}
		}
	}

	/**
	 * Watches the room through this monitor, which lists this room among its members.
	 */
	public void addMonitor(Room monitor) {
		monitors.add(monitor);
		monitor.addMember(this);
	}

	/**
	 * Drops the monitor of this bot and account and puts the given one (if any) in its place;
	 * with save, the room is stored again. 0 when a monitor was dropped, else 1.
	 */
	public int assign(Room monitor, String botId, String account, boolean save) {
		int result = 1;
		for (Iterator<Room> i = monitors.iterator(); i.hasNext();) {
			Room old = i.next();
			if (old.getId().equals(botId) && old.getKey().equalsIgnoreCase(account)) {
				monitors.remove(old);
				old.removeMember(this);
				result = 0;
			}
		}
		if (monitor != null) {
			addMonitor(monitor);
		}
		if (save) {
			room.getServer().getLogManager().saveRoomFile(room);
		}
		return result;
	}

	/**
	 * The stored form: "room-monitor-list" with its switches and one "monitor<id>" per monitor.
	 */
	public Message toElement() {
		Message list = new Message("room-monitor-list");
		list.put("enable", enabled ? "On" : "Off");
		list.put("enablePrivate", privateEnabled ? "On" : "Off");
		for (Room monitor : monitors) {
			Message item = new Message("monitor" + monitor.getName());
			item.put("botId", monitor.getId());
			list.add(item);
		}
		return list;
	}
}
