package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Room
{

    /**
     * Current room members
     */
    private CopyOnWriteArrayList members = new CopyOnWriteArrayList();
    /**
     * Room id
     */
    private String id;
    /**
     * Room key, stored in lower case
     */
    private String key = "";
    /**
     * If the Room has been activated or permitted be used
     */
    private boolean active = false;
    /**
     * Whether the Room is locked
     */
    private boolean locked = false;
    /**
     * Room name
     */
    private String name;

    /**
     * Creates a new Room instance with the name, id, key, active and locked flags
     */
    public Room(String roomNm, String roomId, String roomKey, boolean enabled, boolean isLocked)
    {
        this.name = roomNm;
        this.id = roomId;
        this.key = roomKey.toLowerCase();
        this.active = enabled;
        this.locked = isLocked;
    }

    /**
     * Returns the key of this room
     *
     * @return the room key
     */
    public final String getKey()
    {
        return this.key;
    }

    /**
     * Returns whether this room is active
     *
     * @return a boolean indicating if this room is allowed to be used
     */
    public final boolean isActive()
    {
        return this.active;
    }

    /**
     * Marks this room as active; the argument is ignored
     *
     * @param b ignored
     */
    public final void activate(boolean b)
    {
        this.active = true;
    }

    /**
     * Returns the name of this room
     *
     * @return the name of this room
     */
    public final String getName()
    {
        return this.name;
    }

    public final Broadcaster[] getMembers()
    {
        return (Broadcaster[]) this.members.toArray(new Broadcaster[0]);
    }

    public final void addMember(Broadcaster broadcaster)
    {
        this.members.add(broadcaster);
    }

    public final void removeMember(Broadcaster broadcaster)
    {
        this.members.remove(broadcaster);
    }

    /**
     * Returns an id for this room
     *
     * @return an id for this room
     */
    public final String getId()
    {
        return this.id;
    }

    /**
     * A boolean indicate whether the room should be locked for future occupancy
     *
     * @return a boolean indicate whether the room should be locked for future occupancy
     */
    public final boolean isLocked()
    {
        return locked;
    }

    /**
     * Set whether the room should be locked for future occupancy
     *
     * @param b sets whether the room should be locked for future occupancy
     */
    public final void setLocked(boolean b)
    {
        this.locked = b;
    }
}
