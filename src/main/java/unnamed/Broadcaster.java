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
	// As a new "room-monitor-list": monitoring on, private messages off.
	private boolean enabled = true;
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

	public ChatRoom getChatRoom() {
		return room;
	}

	/**
	 * Whether the bots watch the room.
	 */
	public boolean isActive() {
		return enabled;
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
			ClientSession bot = com.alsara.jchat.ChatServer.findBotById(monitor.getId());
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
	 * Lets the bot (botId) watch the room through its monitor of this messenger account, made and
	 * stored with the bot when it has none yet, and stores it in the room's file. 0 when added,
	 * else 1.
	 */
	public int addMonitor(RoomUser user, String botId, String account) {
		Room monitor = room.getServer().getLogManager().addRoomMonitor(room.getRoomId(), botId, account);
		if (monitor == null) {
			return 1;
		}
		ClientSession bot = com.alsara.jchat.ChatServer.findBotById(botId);
		if (bot.findMonitor(account) == null) {
			bot.addWatcher(monitor);
		}
		addMonitor(monitor);
		return 0;
	}

	/**
	 * Takes the monitor of this bot and account off the room and out of the room's file. 0 when
	 * one was taken off, else 1. The user and save are not used: the room's file is always changed.
	 */
	public int removeMonitor(RoomUser user, String botId, String account, boolean save) {
		int result = 1;
		for (Iterator<Room> i = monitors.iterator(); i.hasNext();) {
			Room old = i.next();
			if (old.getId().equals(botId) && old.getKey().equalsIgnoreCase(account)
					&& room.getServer().getLogManager().removeRoomMonitor(room.getRoomId(), old.getName())) {
				monitors.remove(old);
				old.removeMember(this);
				result = 0;
			}
		}
		return result;
	}

	public int assign(RoomUser user, String botId, String account, boolean save) {
		return removeMonitor(user, botId, account, save);
	}

	public Message getState() {
		return toElement();
	}

	/**
	 * The stored form: "room-monitor-list" with its switches and one "monitor<id>" per monitor,
	 * with its bot and messenger account.
	 */
	public Message toElement() {
		Message list = new Message("room-monitor-list");
		list.put("enable", enabled ? "On" : "Off");
		list.put("enablePrivate", privateEnabled ? "On" : "Off");
		for (Room monitor : monitors) {
			Message item = new Message("monitor" + monitor.getName());
			item.put("botId", monitor.getId());
			item.put("msgr", monitor.getKey());
			list.add(item);
		}
		return list;
	}
}
