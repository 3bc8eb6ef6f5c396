package unnamed;

/**
 * Creates monitor events and log lines for user actions
 */
public final class MonitorLogger {
    /**
     * The index is the action code, 0 to 7.
     */
    private static String[] actionNames = {"connect", "login", "logout", "enter room", "quit room", "change room", "kicked", "disconnect"};
    private final ChatGroup server;

    public MonitorLogger(ChatGroup server) {
        this.server = server;
    }

    /**
     * Action indexes actionNames, e.g. 5 is "change room". The Monitor message is queued before
     * the lookup, so an out-of-range code still queues it and then throws.
     */
    public final void logAction(RoomUser user, int action) {
        String userName = user.getUserName();
        String sessionId = user.getSessionId();
        String countryCode = user.getCountryCode();
        String ipAddress = user.getIpAddress();
        String version = user.getVersion();
        ChatRoom chatRoom = user.getCurrentRoom();
        String roomName = "";
        
        if (chatRoom != null) {
        	roomName = chatRoom.getRoomName();
        }

        int roomUserCount = this.server.getRoomUserCount();
        int serverUserCount = this.server.getServerUserCount();
        int lineUserCount = this.server.getLineUserCount();

        Message monitor = new Message("Monitor");
        monitor.setAttribute("user", userName);
        monitor.setAttribute("sid", sessionId);
        monitor.setAttribute("country", countryCode);
        monitor.setAttribute("ip", ipAddress);
        monitor.setAttribute("room", roomName);
        monitor.setAttribute("id", String.valueOf(action));
        monitor.setAttribute("rn", String.valueOf(roomUserCount));
        monitor.setAttribute("cn", String.valueOf(serverUserCount));
        monitor.setAttribute("ln", String.valueOf(lineUserCount));
        monitor.setAttribute("v", version);

        this.server.monitorQueue.add(monitor);

        String un = userName.length() == 0 ? "Anonymous" : userName;
        
        StringBuffer sb = new StringBuffer();
        // Builds lines such as: user1 - (sid CC) -- change room - Room name: lobby.
        sb.append(un).append(" - (").append(sessionId).append(" ").append(countryCode).append(") -- ");
        String s = sb.toString();
        s += actionNames[action];
        
        // The IP is appended only for connect (0).
        if (action == 0) {
            s += " -- " + ipAddress;
        }
        
        if (roomName.length() > 0) {
            s += " - Room name: " + roomName;
        }
        server.logUserAction(s);
    }
}
