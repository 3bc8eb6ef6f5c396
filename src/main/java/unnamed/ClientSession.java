package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * Represents a client session.
 */
public final class ClientSession {

    /** the session id */
    private String sessionId;
    /** the session type, always 0 */
    private int type;
    /** user name */
    private String nick;
    /** the bot's password */
    private String password;

    private boolean enabled;

    /** the connection */
    private ClientConnection connection;
    //monitors
    private CopyOnWriteArrayList watchers = new CopyOnWriteArrayList();
    /** is disconnected */
    private boolean closed;

    public ClientSession() {
        // Default session: id "0", empty nick and password, disabled. Until setConnection is called,
        // send returns false.
        this("0",0,"","","",0,false);
    }


    public ClientSession(String sessionId, int type, String nick, String password, String host, int port,boolean enabled) {

        this.sessionId = sessionId;
        // The type argument is not stored; every session carries type 0 in its "t" attribute.
        this.type = 0;
        this.nick = nick;
        this.password = password;
        closed=false;
        this.enabled = enabled;
    }

    /**
     * The bot that a bot message names (t, a) when this connection is its own; else null, and the
     * message is logged as invalid.
     */
    public static ClientSession find(ClientConnection connection, Message message, Logger log, String request) {
        ClientSession session = ChatServer.findBot(Integer.parseInt(message.getChild("t").getText()), message.getChild("a").getText());
        if (session == null || !connection.equals(session.getConnection())) {
            LogHub.getInstance().log(new LogEvent(new LogSource(log), "Invalid bot message -- " + request + ", connection close", 0));
            return null;
        }
        return session;
    }

    /**
     * get the name
     */
    public final String getNick() {

        return nick;
    }

    /**
     * get the password
     */
    public final String getPassword() {

        return password;

    }

    public final void setPassword(String password) {
        this.password = password;

    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getType() {
        return type;
    }

    /**
     * get the session id
     */
    public final String getSessionId() {

        return sessionId;
    }

    /**
     * get the connection
     */
    public final ClientConnection getConnection() {

        return connection;
    }

    /**
     * set the connection
     */
    public final void setConnection(ClientConnection connection) {

        this.connection = connection;
    }


    public final void addWatcher(Room monitor) {
        // There is no duplicate check. A room added twice is listed twice, and findMonitor returns
        // the first match.
        watchers.add(monitor);
    }

    /**
     * Sets the client monitor
     */
    public final void sendAddMonitor(Room monitor, DataStore registry) {


        ClientSession cs = this;

        // The result stays 1 unless the monitor has members and the registry accepts it. The reply
        // is still sent on failure, but nothing is sent for a null monitor.
        int result = 1;

        if(monitor!=null){

            if (monitor.getMembers().length > 0) {
                // Registers the monitor as active and keeps its current lock state.
                if (registry.updateMonitor(monitor.getId(), monitor.getName(), true, monitor.isLocked())) {
                    monitor.activate(true);
                    result = 0;
                }
            }



            String key = monitor.getKey();
            Message msg = new Message("AM");
            msg.setAttribute("msgr", key);
            msg.setAttribute("t", cs.type+"");
            msg.setAttribute("a", cs.nick);
            msg.setAttribute("r", result+"");// 0 on success, otherwise 1
            //find server id
            Room mor = cs.findMonitor(key);
            if (mor != null && mor.getMembers().length > 0) {
                Broadcaster[] members = mor.getMembers();
                // Uses the server of the first member's owner.
                String id = members[0].getOwner().getServer().getId();
                msg.setAttribute("g", id);
            } else {
                // Monitors never passed to addWatcher, or in no room, are reported with "g" set to
                // "default".
                msg.setAttribute("g", "default");
            }
            //send message to client
            cs.send(msg);

        }
    }


    public final void removeMonitor(Room monitor, DataStore registry) {

        ClientSession cs = this;

        // Members are reassigned and the watcher dropped only if the registry unregisters.
        // Otherwise nothing happens and no reply is sent.
        if ( monitor!=null &&  registry.removeMonitor(monitor.getId(),monitor.getName())) {

            Broadcaster[] ems = monitor.getMembers();
            for (int i=0;i<ems.length;i++) {
                ems[i].assign(null,monitor.getId(),monitor.getKey(),true);
            }
            cs.watchers.remove(monitor);
        }
    }


    public final Room findMonitor(String name) {
        Room[] ms = getMonitors();
        for (int i=0;i<ms.length;i++) {
            Room m = ms[i];
            if (m.getName().equals(name) || m.getKey().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }


    public final Room[] getMonitors() {
        // The copy-on-write list gives a snapshot, so concurrent adds and removes do not change
        // the returned array.
        return (Room[]) watchers.toArray(new Room[0]);
    }


    public final void sendDisableMonitor(String key,Room monitor, DataStore registry) {

        ClientSession cs = this;




        int result = 1;
        // Keeps the active state and clears the lock. The local lock changes only after the
        // registry accepts.
        if ( monitor!=null && registry.updateMonitor(monitor.getId(),monitor.getName(),monitor.isActive(),false)) {
            monitor.setLocked(false);
            result = 0;
        }
        // The DAM reply is sent even for a null monitor, with "r" set to 1.
        Message msg = new Message("DAM");
        msg.setAttribute("msgr",key);
        msg.setAttribute("t",cs.type+"");
        msg.setAttribute("a",cs.nick);
        msg.setAttribute("r",result+"");
        Room mor = cs.findMonitor(key);
        if (mor != null && mor.getMembers().length > 0) {
            Broadcaster[] members = mor.getMembers();
            String id = members[0].getOwner().getServer().getId();
            msg.setAttribute("g",id);
        } else {
            msg.setAttribute("g","default");
        }

        cs.send(msg);

    }


    public final void sendEnableMonitor(String key, Room monitor, DataStore registry) {

        ClientSession cs = this;




        int result = 1;
        // Same as disable but sets the lock; the reply is EAM.
        if ( monitor!=null && registry.updateMonitor(monitor.getId(),monitor.getName(),monitor.isActive(),true)) {
            monitor.setLocked(true);
            result = 0;
        }
        Message msg = new Message("EAM");
        msg.setAttribute("msgr",key);
        msg.setAttribute("t",cs.type+"");
        msg.setAttribute("a",cs.nick);
        msg.setAttribute("r",result+"");
        Room mor = cs.findMonitor(key);
        if (mor != null && mor.getMembers().length > 0) {
            Broadcaster[] members = mor.getMembers();
            String id = members[0].getOwner().getServer().getId();
            msg.setAttribute("g",id);
        } else {
            msg.setAttribute("g","default");
        }

        cs.send(msg);

    }

    /**
     * Sends a message to the client
     */
    public final boolean send(Message msg) {
        ClientSession cs = this;
        // Returns false without writing when there is no connection or it is disconnected; callers
        // use this as the delivery result.
        if (cs.connection == null || !cs.connection.isConnected()) {
            return false;
        } else {
            cs.connection.write(msg);
            return true;
        }
    }

    /**
     * Checks if disconnected
     */
    public final boolean isClosed() {
        return closed;
    }

    /**
     * Marks the session as closed
     */
    public final void close() {
        closed = true;
    }

    /**
     * @param logoff whether the connection is released as well
     */
    public final void logout(boolean logoff) {

        ClientSession cs = this;
        cs.closed = false;


        if(logoff){
            // The connection is released before it is nulled, so later send calls return false.
            ChatServer.releaseConnection(cs.connection);
            cs.connection = null;
        }

        //fire the event for this user
        if(ChatServer.getLicenseManager().getLicense().getType()!=3&&ChatServer.getLicenseManager().getLicense().getType()!=2){
            // Fires on the first ChatGroup instance, so at least one must exist.
            ChatGroup room = ChatGroup.getInstances()[0];
            room.events.fire(UserEvent.create(cs.nick,0));
        }
    }

    /**
     * Sends the buddy list message to the client
     */
    public final boolean sendBuddyList() {

        ClientSession cs = this;

        Message msg = new Message("BL");
        msg.setAttribute("t",cs.type+"");
        msg.setAttribute("a",cs.nick);
        msg.setAttribute("p", cs.password);

        // Returns whether the BL message was written.
        boolean ok = cs.send(msg);
        return ok;
    }


}
