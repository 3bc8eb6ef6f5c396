package unnamed;

/**
 * VideoProfile for a RoomUser
 */
public final class VideoProfile {

    /**
     * user
     */
    private RoomUser user;
    
    /** profile number */
    private int profileNumber = 0;
    
    /**
     * Constructor
     * @param user_ RoomUser
     */
    public VideoProfile(final RoomUser user_) {
        user = user_;
    }
    
    /**
     * Load the profile number from the user's stored info,
     * adding a default profile to the user if none exists
     */
    public final void loadProfile() {
        // The store must return a message for the account; a null result throws here.
        final Message loaded = AppContext.getInstance().getStore().load(user.getKey());
        Message profile = loaded.findChild("VideoProfile");
        if (profile == null) {
            // The default profile carries the current number, which is 0 on a new object, and is
            // added to the user's info.
            profile = new Message("VideoProfile");
            profile.put("pn", String.valueOf(profileNumber));
            user.addInfo(profile);
        }
        int pn;
        try {
            // A missing or non-numeric pn gives 0.
            pn = Integer.parseInt(profile.getChild("pn").getText());
        } catch (Exception e) {
            pn = 0;
        }
        setProfileNumber(pn);
    }
    
    /**
     * Return VideoProfile message
     * @return {@link Message}
     */
    public final Message toMessage() {
        Message message = new Message("VideoProfile");
        message.put("pn", String.valueOf(profileNumber));
        return message;
    }
    
    /**
     * Fill profile into message
     * @param msg msg 
     * @return {@link Message}
     */
    public final Message fillMessage(final Message msg) {
        // Modifies and returns the same message that was passed in.
        msg.put("pn", String.valueOf(profileNumber));
        return msg;
    }
    
    /**
     * Set profile number
     * @param pn profile number
     */
    public final void setProfileNumber(final int pn) {
        try {
            this.profileNumber = pn;
    
            // update the user's group and page info
            user.groupInfo.getChild("pn").setText(String.valueOf(this.profileNumber));
            user.pageInfo.getChild("pn").setText(String.valueOf(this.profileNumber));
        } catch (Exception ignore) { }
    }
    
}
