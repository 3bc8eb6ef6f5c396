/*
 * Keeps a named group of Buddy objects in a concurrent map keyed by each buddy's id, and renders
 * the group as a "g" Message that carries only its id.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public final class BuddyGroup {
    private String groupId;
    private ConcurrentHashMap clients;


    public final String getGroupId() {
        return this.groupId;
    }


    public BuddyGroup(String groupId) {
        this.groupId = groupId;
        this.clients = new ConcurrentHashMap();
    }


    public final void addClient(Buddy b) {
        // Adding a buddy whose id is already present replaces the earlier entry, so each id is
        // held at most once.
        this.clients.put(b.getId(), b);
    }


    public final boolean containsClient(String userId) {
        return this.clients.containsKey(userId);
    }


    public final Buddy removeClient(String userId) {
        // Returns null when no buddy with that id is in the group.
        return (Buddy)this.clients.remove(userId);
    }


    public final Buddy[] getClients() {
        return (Buddy[])this.clients.values().toArray(new Buddy[this.clients.size()]);
    }


    public final Message toMessage() {
        Message groupMsg = new Message("g");
        groupMsg.setAttribute("id", this.groupId);
        return groupMsg;
    }

}
