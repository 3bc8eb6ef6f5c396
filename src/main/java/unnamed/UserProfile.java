/*
 * Keeps a user's location, nickname, avatar id and signature in memory. Each setter mirrors its
 * change into a UserProfile sub-message inside the owner's sessionData and roomData, under the
 * child names n, l, a and s. load fills location, avatar and signature from the stored user
 * record, first saving a default profile if the record has none. toRecord builds a new message
 * from the in-memory values, and the several nickname getters and setKey all share the one
 * nickname field.
 */
package unnamed;

public final class UserProfile {
	private RoomUser owner;

	private String location = "";
	private String nickname = "";
	/**
	 * -1 stays as the avatar id when none is loaded or the stored value is not a number.
	 */
	private int avatarId = -1;
	private String signature = "";

	public UserProfile(RoomUser user) {
		this.owner = user;
	}

	public final Message toRecord() {
		Message rec = new Message("UserProfile");

		rec.put("n", this.nickname);					//nickname
		rec.put("l", this.location);					//location
		rec.put("a", this.avatarId + "");				//avatar
		rec.put("s", this.signature);					//signature

		return rec;

	}

	/**
	 * Loads the profile from the stored user record,
	 * creating and saving a default profile if none exists.
	 */
	public final void load() {
		// The record is found by the owner's key and used without a null check, so load needs a
		// stored record to exist.
		Message record = AppContext.getInstance().getStore().find(this.owner.getKey());
		Message data = record.getSubMessage("UserProfile");
		if(data == null) {
			// The default profile has no n child and stores the current avatarId, which is -1
			// unless it was set before load.
			data = new Message("UserProfile");
			data.put("l", "");	//location
			data.put("a", this.avatarId + "");		//avatar
			data.put("s", "");							//signature
			this.owner.saveProfile(data);
		}

		this.location = data.getChild("l").getValue();
		try {
			// A non-numeric "a" value is ignored and leaves avatarId unchanged.
			this.avatarId =  Integer.parseInt(data.getChild("a").getValue());
		}catch(Exception e) {}
		this.signature = data.getChild("s").getValue();
	}

	/**
	 * @return user's nickname
	 */
	public final String getNickname() {return this.nickname;}

	public final String getNickName() {return getNickname();}

	public final String getNick() {return getNickname();}

	public final String getKey() {return getNickname();}

	public final String getId() {return getNickname();}

	public final void setKey(String val) {setNickname(val);}

	/**
	 * The field is set first, so it changes even if updating the messages fails. Such a failure is
	 * swallowed and the remaining updates are skipped.
	 */
	public final void setNickname(String val) {
		try {
			this.nickname = val;
			this.owner.sessionData.getChild("nickname").setValue(this.nickname);
			this.owner.roomData.getChild("nickname").setValue(this.nickname);

			this.owner.sessionData.getSubMessage("UserProfile").getChild("n").setValue(this.nickname);
			this.owner.roomData.getSubMessage("UserProfile").getChild("n").setValue(this.nickname);
		}catch(Exception e) {}
	}

	public final int getAvatarId() {return this.avatarId;}

	public final void setAvatarId(int val) {
		try {
			this.avatarId = val;
			this.owner.sessionData.getSubMessage("UserProfile").getChild("a").setValue(this.avatarId + "");
			this.owner.roomData.getSubMessage("UserProfile").getChild("a").setValue(this.avatarId + "");
		}catch(Exception e) {}
	}

	public final String getSignature() {return this.signature;}

	public final void setSignature(String val) {
		try {
			this.signature = val;
			this.owner.sessionData.getSubMessage("UserProfile").getChild("s").setValue(this.signature);
			this.owner.roomData.getSubMessage("UserProfile").getChild("s").setValue(this.signature);
	}catch(Exception e) {}}

	public final String getLocation() {return this.location;}

	/**
	 * Unlike the other setters this one has no catch, so a missing UserProfile sub-message or l
	 * child throws to the caller after the field is already set.
	 */
	public final void setLocation(String val) {
		this.location = val;
		this.owner.sessionData.getSubMessage("UserProfile").getChild("l").setValue(this.location);
	   this.owner.roomData.getSubMessage("UserProfile").getChild("l").setValue(this.location);}
}
