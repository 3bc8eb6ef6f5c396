package unnamed;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every method does nothing and returns a fixed default: false, 0 or null. isRoomOnline is the
 * exception and returns true.
 */
public class AppRegistry {

	private ChatGroup group;

	public AppRegistry() {
	}

	public final ChatGroup getGroup() {
		return group;
	}

	public final void setGroup(ChatGroup group) {
		this.group = group;
	}

	/**
	 * Callers get null here and from listRoomNames, listAdminNames, loadBanRecords and
	 * createBotSession, not empty values.
	 */
	public RoomGroup createRoomGroup(String roomId, String name, String subjectId) {
		return null;
	}

	public boolean isRoomOwner(String roomHandle, String username) {
		return false;
	}

	public boolean removeRoomOwner(String roomHandle, String username) {
		return false;
	}

	public void loadListeners(CopyOnWriteArrayList listeners) {
	}

	public void removeRoomEntry(RoomEntry entry) {
	}

	public boolean updateRoomPassword(String roomHandle, String hash, boolean hasPassword,
			boolean publicList) {
		return false;
	}

	public String[] listRoomNames() throws IOException {
		return null;
	}

	public String[] listAdminNames() throws IOException {
		return null;
	}

	public int countRoomMessages(String roomHandle, String sdate, String edate)
			throws IOException {
		return 0;
	}

	public boolean addRoomToStore(ChatRoom room) {
		return false;
	}

	public boolean addRoomName(String roomHandle) {
		return false;
	}

	public int createRoomEntry(String roomHandle, String roomName, boolean adminRoom)
			throws IOException {
		return 0;
	}

	public boolean removeRoomName(String name) {
		return false;
	}

	public void resetRoomStore() {
	}

	public boolean isRoomLocked() {
		return false;
	}

	public boolean isPublicRoom() {
		return false;
	}

	public boolean deleteRoomFile(String roomHandle) {
		return false;
	}

	public boolean removeRoomByName(String name) {
		return false;
	}

	public void reload() {
	}

	public void setCounts(int first, int second, int third) {
	}

	public boolean verifyRoom(ChatRoom room) {
		return false;
	}

	public BotSession createBotSession(String name, String msn, boolean sandbox) {
		return null;
	}

	public boolean checkRoomExists(String roomHandle) {
		return false;
	}

	public boolean hasBotSession(String name, String msn, boolean sandbox) {
		return false;
	}

	public void clearRoomStore() {
	}

	/**
	 * The only default that answers true, so this class reports every room online.
	 */
	public boolean isRoomOnline(String name, boolean isSandbox) {
		return true;
	}

	public boolean updateRoomMembers(BanRecord[] records) {
		return false;
	}

	public BanRecord[] loadBanRecords() {
		return null;
	}

	public boolean isAdminRoom() {
		return false;
	}

	public boolean isAdmin() {
		return false;
	}
}
