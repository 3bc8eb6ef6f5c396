/*
 * Parses a fixed-layout permission string into a UserInfo, and writes selected UserInfo fields as
 * a length-prefixed binary record. The record's path is built once in the constructor, and
 * writeRecord reads it back through getServerPath. formatRecord emits the field order that
 * parseLicense reads: two numeric fields, then one "1"/"0" character per flag.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import com.alsara.core.util.FileUtil;
import com.alsara.jchat.ChatServer;

/**
 * 進出房間記錄檔類別.<br>
 * 
 */
public final class RecordFile extends LicenseChecker {

	private String accountId;

	private String nickName;

	private int level;

	private String fileName;

	public RecordFile(String accountId, String nickName, int level,
			String fileName) {
		this.accountId = accountId;
		this.nickName = nickName;
		this.level = level;
		this.fileName = fileName;

		// The path joins BASE_DIR's full path, the given fileName and RECORD_NAME's full path with
		// the server file separator; e.g. fileName "r1" gives base, then r1, then the record name.
		this
				.setServerPath(FileUtil.toFullPath(ConfigKey.BASE_DIR)
						+ ChatServer.fileSeparator
						+ this.fileName
						+ ChatServer.fileSeparator
						+ FileUtil.toFullPath(ConfigKey.RECORD_NAME));
	}

	@Override
	public final UserInfo parseLicense(String ip, String port, String token,
			String account, long timestamp, long ownerTimestamp) {
		// The account string is read by position: characters 0-3 are the room type, 4-7 the count,
		// and 8 through 18 one flag each from muted to locked. Moderator at 19 and guest at 20 are
		// read only if present.
		String pmsString = account;
		int pmsLength = pmsString.length();
		int pos = 0;

		// These are the defaults if parsing fails: type 50, count 1, every flag false.
		int type = 50;
		int count = 1;

		boolean muted = false;
		boolean owner = false;
		boolean silent = false;
		boolean visible = false;
		boolean admin = false;
		boolean vip = false;
		boolean blocked = false;
		boolean recording = false;
		boolean muteAll = false;
		boolean reserved = false;
		boolean locked = false;
		boolean moderator = false;
		boolean guest = false;

		try {
			pos += 4;
			// A negative type, a non-numeric field or a string shorter than 19 characters throws.
			// The catch then resets every value to the defaults, so a partly parsed result is
			// never used.
			type = Integer.parseInt(pmsString.substring(pos - 4, pos));
			// type < 0 表示沒有設定.
			if (type < 0)
				throw new Exception("pmsError");
			// 設定監聽人數.
			pos += 4;
			// A count of 0 or less is raised to 1 rather than rejected; e.g. a prefix "00050000"
			// gives type 5 and count 1.
			count = Integer.parseInt(pmsString.substring(pos - 4, pos));
			if (count < 1)
				count = 1;
			// 設定靜音.
			pos++;
			// A flag is true only for the character "1"; "0" or any other character gives false.
			muted = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定主持人.
			pos++;
			owner = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定沉默.
			pos++;
			silent = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定隱形. (觀察者.)
			pos++;
			visible = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定廣播錄音權.
			pos++;
			admin = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定優先通話.
			pos++;
			vip = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定封鎖公開廣播.
			pos++;
			blocked = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定錄音.
			pos++;
			recording = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// SetMyName.
			pos++;
			muteAll = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// Set Room Property
			pos++;
			reserved = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// Set Room Property
			pos++;
			locked = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");

			// 設定主講者.
			if (pos < pmsLength) {
				// The last two flags are optional: a 19-character string parses fully with
				// moderator and guest false, and a 20-character one sets moderator only.
				pos++;
				moderator = pmsString.substring(pos - 1, pos)
						.equalsIgnoreCase("1");
			}

			// 設定來賓.
			if (pos < pmsLength) {
				pos++;
				guest = pmsString.substring(pos - 1, pos).equalsIgnoreCase("1");
			}
		} catch (Exception e) {
			type = 50;
			count = 1;

			muted = false;
			owner = false;
			silent = false;
			visible = false;
			admin = false;
			vip = false;
			blocked = false;
			recording = false;
			muteAll = false;
			reserved = false;
			locked = false;
			moderator = false;
			guest = false;
		}
		UserInfo info = new UserInfo();

		info.setIp(ip);
		info.setPort(port);
		info.setToken(token);
		info.setAccount(account);

		// Account id, nickname and level come from the constructor, not from the parsed string;
		// the account id is stored as the version code.
		info.setVersionCode(accountId);
		info.setNickName(nickName);
		info.setLevel(level);

		info.setRoomType(type);
		info.setSequence(count);

		info.setTimestamp(timestamp);
		info.setOwnerTimestamp(ownerTimestamp);

		info.setMuted(muted);
		info.setOwner(owner);
		info.setSilent(silent);
		info.setVisible(visible);
		info.setAdmin(admin);
		info.setVip(vip);
		info.setBlocked(blocked);
		info.setRecording(recording);
		info.setMuteAll(muteAll);
		info.setReserved(reserved);
		info.setLocked(locked);
		info.setModerator(moderator);
		info.setGuest(guest);
		return info;
	}

	/**
	 * 寫進出房間記錄檔至硬碟.<br>
	 * 
	 * @param s
	 *            a {@link UserInfo} object.
	 * @return a boolean.
	 */
	public final boolean writeRecord(UserInfo s) {
		// Returns true only after the record is written and the stream closed. Any exception, such
		// as a null field on s, returns false.
		boolean reference = false;
		try {
			File dir = new File(getServerPath());
			// The parent directory is created first. The file is opened without append, so each
			// call replaces the previous record.
			FileDataStore.ensureDirectory(dir.getParent());
			FileOutputStream logFile = new FileOutputStream(getServerPath(), false);
			BufferedOutputStream oStream = new BufferedOutputStream(logFile,
					1024);

			// getBytes uses the platform default charset, so each prefix holds a byte length, not
			// a character count.
			byte[] email = s.getEmail().getBytes();
			byte[] port = s.getPort().getBytes();
			byte[] token = s.getcurrentToken().getBytes();
			byte[] account = s.getAccount().getBytes();
			byte[] timestamp = String.valueOf(s.getTimestamp()).getBytes();
			byte[] ownerstamp = String.valueOf(s.getOwnerTimestamp()).getBytes();

			short emailLength = (short) email.length;
			short portLength = (short) port.length;
			short tokenLength = (short) token.length;
			short accountLength = (short) account.length;
			short timestampLength = (short) timestamp.length;
			short ownerstampLength = (short) ownerstamp.length;

			// Capacity is the six field lengths plus 12 bytes for the six two-byte prefixes; e.g.
			// fields of 5, 4, 8, 6, 13 and 13 bytes give 49 + 12 = 61.
			ByteBuffer data = ByteBuffer.allocate(emailLength + portLength
					+ tokenLength + accountLength + timestampLength
					+ ownerstampLength + 6 * 2);

			// Each field follows its length as a two-byte short in ByteBuffer's default big-endian
			// order.
			data.putShort(emailLength);
			data.put(email);
			data.putShort(portLength);
			data.put(port);
			data.putShort(tokenLength);
			data.put(token);
			data.putShort(accountLength);
			data.put(account);
			data.putShort(timestampLength);
			data.put(timestamp);
			data.putShort(ownerstampLength);
			data.put(ownerstamp);

			// The buffer is filled exactly to capacity, so array() holds the whole record with no
			// unused bytes.
			oStream.write(data.array());
			oStream.close();
			reference = true;
		} catch (Exception ioe) {
			reference = false;
		}
		return reference;
	}

	/**
	 * Format records.
	 * 
	 * @param u
	 *            a {@link UserInfo} object
	 * @return a string
	 */
	public static String formatRecord(UserInfo u) {
		// The output follows parseLicense's order: type and sequence through NUMBER_FORMAT, then
		// thirteen flag characters ending with moderator and guest. A four-digit format gives 21
		// characters.
		return ConfigKey.NUMBER_FORMAT.format(u.getRoomType()) // 4
				+ ConfigKey.NUMBER_FORMAT.format(u.getSequence()) // 4
				+ (u.isMuted() ? "1" : "0") // 1
				+ (u.isOwner() ? "1" : "0") // 1
				+ (u.isSilent() ? "1" : "0") // 1
				+ (u.isVisible() ? "1" : "0") // 1
				+ (u.isAdmin() ? "1" : "0") // 1
				+ (u.isVip() ? "1" : "0") // 1
				+ (u.isBlocked() ? "1" : "0") // 1
				+ (u.isRecording() ? "1" : "0") // 1
				+ (u.isMuteAll() ? "1" : "0") // 1
				+ (u.isReserved() ? "1" : "0") // 1
				+ (u.isLocked() ? "1" : "0") // 1
				+ (u.isModerator() ? "1" : "0") // 1
				+ (u.isGuest() ? "1" : "0"); // 1
	}
}
