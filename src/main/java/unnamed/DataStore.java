/*
 * Base data store whose only state is the group, set through setGroup and returned unchanged by
 * both getGroup and getRegistry. Its load, save, remove and init methods are hooks with fixed
 * results, so a subclass has to override each one it relies on.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every method does nothing and returns a fixed default: false, 0 or null. applyRoomOrder is the
 * exception and returns true.
 */
public class DataStore {

	/**
	 * Stays null until setGroup is called.
	 */
	private ChatGroup group;

	public DataStore() {
	}

	public final ChatGroup getGroup() {
		return group;
	}

	/**
	 * Reads the same field as getGroup, so the two getters always agree.
	 */
	public final ChatGroup getRegistry() {
		return group;
	}

	public final void setGroup(ChatGroup group) {
		this.group = group;
	}

	/**
	 * Callers get null here and from loadBannedIps, loadBannedUsers, loadBanList and
	 * addBot, not empty values.
	 */
	public Room addRoomMonitor(String roomId, String name, String subjectId) {
		return null;
	}

	public boolean removeMonitor(String roomHandle, String username) {
		return false;
	}

	public boolean removeRoomMonitor(String roomHandle, String username) {
		return false;
	}

	public void loadBots(CopyOnWriteArrayList listeners) {
	}

	public void loadRoomMonitors(Broadcaster entry) {
	}

	public boolean updateMonitor(String roomHandle, String hash, boolean hasPassword,
			boolean publicList) {
		return false;
	}

	/**
	 * IOException is declared on this and the other file-style methods, but this base version
	 * never throws.
	 */
	public String[] loadBannedIps() throws IOException {
		return null;
	}

	public String[] loadBannedUsers() throws IOException {
		return null;
	}

	public int writeMessageFile(String roomHandle, String sdate, String edate)
			throws IOException {
		return 0;
	}

	public boolean saveRoomFile(ChatRoom room) {
		return false;
	}

	public boolean removeBot(String roomHandle) {
		return false;
	}

	public int checkMessageFile(String roomHandle, String roomName, boolean adminRoom)
			throws IOException {
		return 0;
	}

	public boolean removeRoom(String name) {
		return false;
	}

	public void initDataDirs() {
	}

	public boolean initAccessLog() {
		return false;
	}

	public boolean initManagerLog() {
		return false;
	}

	public boolean memberExists(String roomHandle) {
		return false;
	}

	public boolean initPublicRoomLog(String name) {
		return false;
	}

	public void loadRooms() {
	}

	public void saveOnlineStatus(int first, int second, int third) {
	}

	public boolean addRoom(ChatRoom room) {
		return false;
	}

	public ClientSession addBot(String name, String msn, boolean sandbox) {
		return null;
	}

	public boolean initPrivateRoomLog(String roomHandle) {
		return false;
	}

	public boolean updateBotPassword(String name, String msn, boolean sandbox) {
		return false;
	}

	public void loadRoomOrder() {
	}

	/**
	 * This is the one boolean method that reports success by default, so a caller that stops on
	 * false carries on here.
	 */
	public boolean applyRoomOrder(String name, boolean isSandbox) {
		return true;
	}

	public boolean saveBanList(BanRecord[] records) {
		return false;
	}

	public BanRecord[] loadBanList() {
		return null;
	}

	public boolean clearBannedIps() {
		return false;
	}

	public boolean clearBannedUsers() {
		return false;
	}
}
