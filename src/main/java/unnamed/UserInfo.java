/*
 * Holds a chat user's session details: account, nick, address, token, version and role flags. The
 * same fields are also read as a licence record through a second set of accessors. Several
 * accessors share one field, so writing either view changes the other; for example, setMuted(true)
 * also makes hasBuddyList() return true. The formatted version is built lazily from the version
 * code and cached in its own field.
 */
package unnamed;

public final class UserInfo {
    private String versionCode;
    private String nickName;
    /**
     * Read as the level and, through the licence getters, as the type, mode, run mode, value and
     * licence level.
     */
    private int level;
    private String ip;
    private String port;
    private String token;
    /**
     * Read as the room type and also as the edition and max connections; it starts at -1.
     */
    private int roomType;
    private String account;
    private long timestamp;
    private String nickNameRaw;
    private boolean muted;
    private boolean owner;
    private boolean silent;
    private boolean visible;
    private boolean admin;
    private boolean vip;
    private boolean blocked;
    private boolean recording;
    private boolean muteAll;

    private boolean reserved;

    private boolean locked;
    private boolean moderator;
    private boolean guest;
    private long ownerTimestamp;
    private boolean enabled;
    /**
     * Cache for getFormattedVersion; "" means not yet built, or the last attempt failed.
     */
    private String formattedVersion;
    private int sequence;

    public UserInfo() {
        // A fresh record has level 0, so isLicensed() is false, and an empty nickName, so
        // isTrialExpired() is false. Its roomType is -1, so getMaxConnections() returns -1, and
        // enabled is true, so isTimeLimited() returns true.
        this.versionCode = "";
        this.nickName = "";
        this.level = 0;
        this.ip = "";
        this.port = "";
        this.token = "";
        this.roomType = -1;
        this.account = "";
        this.timestamp = 0L;
        this.nickNameRaw = "";
        this.muted = false;
        this.owner = false;
        this.silent = false;
        this.visible = false;
        this.admin = false;
        this.vip = false;
        this.blocked = false;
        this.recording = false;
        this.muteAll = false;
        this.reserved = false;
        this.locked = false;
        this.moderator = false;
        this.guest = false;
        this.ownerTimestamp = 0L;
        this.enabled = true;
        this.formattedVersion = "";
        this.sequence = 0;
    }


    public final String getcurrentToken() {
        // Reads the same field as getAllowedHosts and getSecretValue.
        return this.token;
    }


    public final String getMaskedAccount() {
        // Accounts of fewer than five characters give ""; otherwise the first five are kept, e.g.
        // "abcdefg" becomes "abcde***".
        if(this.account.length() < 5) {
            return "";
        }
        return this.account.substring(0, 5) + "***";
    }


    public final String getAccount() {
        return this.account;
    }


    public final void setAccount(String account) {
        this.account = account;
    }


    public final void setToken(String token) {
        this.token = token;
    }


    public final String getEmail() {
        return this.ip;
    }


    public final void setIp(String ip) {
        this.ip = ip;
    }


    public final String getPort() {
        return this.port;
    }


    public final void setPort(String port) {
        this.port = port;
    }


    public final void setRoomType(int roomType) {
        this.roomType = roomType;
    }


    public final int getRoomType() {
        return this.roomType;
    }


    public final long getTimestamp() {
        return this.timestamp;
    }


    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }


    public final String getNickNameRaw() {
        return this.nickNameRaw;
    }


    public final void setEmail(String email) {
        this.nickNameRaw = email;
    }


    public final boolean isMuted() {
        return this.muted;
    }


    public final void setMuted(boolean muted) {
        this.muted = muted;
    }


    public final boolean isOwner() {
        return this.owner;
    }


    public final void setOwner(boolean owner) {
        this.owner = owner;
    }


    public final boolean isSilent() {
        return this.silent;
    }


    public final void setSilent(boolean silent) {
        this.silent = silent;
    }


    public final boolean isVisible() {
        return this.visible;
    }


    public final void setVisible(boolean visible) {
        this.visible = visible;
    }


    public final boolean isAdmin() {
        return this.admin;
    }


    public final void setAdmin(boolean admin) {
        this.admin = admin;
    }


    public final boolean isVip() {
        return this.vip;
    }


    public final void setVip(boolean vip) {
        this.vip = vip;
    }


    public final boolean isBlocked() {
        return this.blocked;
    }


    public final void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    public final boolean isRecording() {
        return this.recording;
    }


    public final void setRecording(boolean recording) {
        this.recording = recording;
    }


    public final boolean isMuteAll() {
        return this.muteAll;
    }


    public final void setMuteAll(boolean muteAll) {
        this.muteAll = muteAll;
    }


    public final long getOwnerTimestamp() {
        return this.ownerTimestamp;
    }


    public final void setOwnerTimestamp(long ownerTimestamp) {
        this.ownerTimestamp = ownerTimestamp;
    }


    public final boolean isReserved() {
        return this.reserved;
    }


    public final void setReserved(boolean reserved) {
        this.reserved = reserved;
    }


    public final boolean isLocked() {
        return this.locked;
    }


    public final void setLocked(boolean locked) {
        this.locked = locked;
    }


    public final String getVersionCode() {
        return this.versionCode;
    }


    public final void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }


    public final int getLevel() {
        return this.level;
    }


    public final void setLevel(int level) {
        this.level = level;
    }


    public final boolean isEnabled() {
        return this.enabled;
    }


    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public final boolean isModerator() {
        return this.moderator;
    }


    public final void setModerator(boolean moderator) {
        this.moderator = moderator;
    }


    public final boolean isGuest() {
        return this.guest;
    }


    public final void setGuest(boolean guest) {
        this.guest = guest;
    }


    public final String getNickName() {
        return this.nickName;
    }


    public final void setNickName(String userNick) {
        this.nickName = userNick;
    }


    public final String getFormattedVersion() {
        // Only an empty cache is rebuilt, so once built the text is kept and a later
        // setVersionCode does not change it.
        if(this.formattedVersion.length() == 0) {
            try {
                String fullVersion = this.versionCode;
                StringBuffer desVersion = new StringBuffer();
                // The version code is read as three two-digit parts: "061002" gives 6, 10 and 2,
                // so "6.10.2"; "070900" gives "7.9" because a zero third part is left out. A code
                // shorter than six characters or with non-digits leaves "" and is retried on the
                // next call.
                int main = Integer.parseInt(fullVersion.substring(0, 2));
                int sub = Integer.parseInt(fullVersion.substring(2, 4));
                int small = Integer.parseInt(fullVersion.substring(4, 6));
                desVersion.append(main).append(".").append(sub);
                if(small > 0) {
                    desVersion.append(".").append(small);
                }

                this.formattedVersion = desVersion.toString();
            } catch (Exception e) {
                this.formattedVersion = "";
            }
        }

        return this.formattedVersion;
    }


    public final int getSequence() {
        return this.sequence;
    }


    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /*
     * The same record read as the server's licence: the level is the run mode (2 and 3 serve
     * several groups, 3 is hosting, 4 RPF), the room type the edition, which is the user cap (0 for
     * none), the token (UpdateGroupLicenseAPI's domain) the allowed hosts, the raw nickname the
     * licence server's message.
     */

    public final int getType() {
        // getType, getVersionMode, getLicenseLevel, getMode, getRunMode, getValue and
        // getLicenseType all return level, and both setType and setLevel write it.
        return this.level;
    }

    public final int getVersionMode() {
        return this.level;
    }

    public final void setType(int type) {
        this.level = type;
    }

    public final void setMaxConnections(int maxConnections) {
        // Writes the same field as setRoomType.
        this.roomType = maxConnections;
    }

    /*
     * The licensed modules, in the record's flag order.
     */

    public final boolean hasBuddyList() {
        // Each module flag shares a session flag: buddy list with muted, change nick with owner,
        // encrypt with silent, event chat with visible, audio/video with admin, and invisible
        // admin with vip.
        return this.muted;
    }

    public final void setBuddyListEnabled(boolean enabled) {
        this.muted = enabled;
    }

    public final boolean hasChangeNick() {
        return this.owner;
    }

    public final void setChangeNickEnabled(boolean enabled) {
        this.owner = enabled;
    }

    public final boolean hasEncryptMessage() {
        return this.silent;
    }

    public final void setEncryptMessageEnabled(boolean enabled) {
        this.silent = enabled;
    }

    public final boolean hasEventChat() {
        return this.visible;
    }

    public final void setEventChatEnabled(boolean enabled) {
        this.visible = enabled;
    }

    public final boolean hasAudioVideo() {
        return this.admin;
    }

    public final void setAudioVideoEnabled(boolean enabled) {
        this.admin = enabled;
    }

    public final boolean hasInvisibleAdmin() {
        return this.vip;
    }

    public final void setInvisibleAdminEnabled(boolean enabled) {
        this.vip = enabled;
    }

    public final boolean hasModeratedChat() {
        // Moderated chat shares blocked, image transfer shares recording, and white board shares
        // muteAll.
        return this.blocked;
    }

    public final void setModeratedChatEnabled(boolean enabled) {
        this.blocked = enabled;
    }

    public final boolean hasImageTransfer() {
        return this.recording;
    }

    public final void setImageTransferEnabled(boolean enabled) {
        this.recording = enabled;
    }

    public final boolean hasWhiteBoard() {
        return this.muteAll;
    }

    public final void setWhiteBoardEnabled(boolean enabled) {
        this.muteAll = enabled;
    }

    public final boolean hasAvatarChat() {
        // Avatar chat and visual chat both read reserved, so they cannot differ.
        return this.reserved;
    }

    public final boolean isVisualChatEnabled() {
        return this.reserved;
    }

    public final void setAvatarChatEnabled(boolean enabled) {
        this.reserved = enabled;
    }

    public final boolean hasRemoteController() {
        // Remote controller shares locked, hand writing shares moderator, and file transfer shares
        // guest.
        return this.locked;
    }

    public final void setRemoteControllerEnabled(boolean enabled) {
        this.locked = enabled;
    }

    public final boolean hasHandWriting() {
        return this.moderator;
    }

    public final void setHandWritingEnabled(boolean enabled) {
        this.moderator = enabled;
    }

    public final boolean hasFileTransfer() {
        return this.guest;
    }

    public final void setFileTransferEnabled(boolean enabled) {
        this.guest = enabled;
    }

    public final int getLicenseLevel() {
        return this.level;
    }

    public final boolean isLicensed() {
        // Any level above 0 counts as licensed; 0 and negative values do not.
        return this.level > 0;
    }

    public final int getEdition() {
        return this.roomType;
    }

    public final int getEditionCode() {
        return this.roomType;
    }

    public final int getMaxConnections() {
        return this.roomType;
    }

    public final String getAllowedHosts() {
        return this.token;
    }

    public final String getSecretValue() {
        return this.token;
    }

    public final int getMode() {
        return this.level;
    }

    public final int getRunMode() {
        return this.level;
    }

    public final int getValue() {
        return this.level;
    }

    public final int getLicenseType() {
        return this.level;
    }

    /**
     * The licence's expiry date, yyyyMMdd.
     */
    public final String getLicenseDate() {
        // Shares nickName with getNickName and setNickName.
        return this.nickName;
    }

    /**
     * A licence that the licence server has not confirmed runs for a day at a time.
     */
    public final boolean isTimeLimited() {
        // Shares enabled with isEnabled and setEnabled, which defaults to true.
        return this.enabled;
    }

    /**
     * Whether the licence's expiry date has passed.
     */
    public final boolean isTrialExpired() {
        // Comparing the strings works because yyyyMMdd digits sort in date order. Today's own date
        // compares as 0 and is not expired. A value that is not eight characters, including the
        // empty default, is never expired. Today's date is taken in the default time zone.
        return this.nickName.length() == 8 && this.nickName.compareTo(new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())) < 0;
    }

    public final String getLicenseMessage() {
        // Shares nickNameRaw with getNickNameRaw.
        return this.nickNameRaw;
    }
}
