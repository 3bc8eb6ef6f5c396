/*
 * Reads a license record file, validates its encrypted license code, optionally confirms it with a
 * remote server, and writes a refreshed record back. readLicenseStatus reads six length-prefixed
 * fields and hands them to parseLicense. parseLicense decrypts the code in 256-character blocks,
 * matches embedded hashes against the key and token, and extracts a level, a count and feature
 * flags. It then calls fetchDocument and verifyChecksum, which share lastRequestTime and must run
 * in that order. A confirmed check stamps the owner timestamp and triggers saveRecord, and the
 * resulting level is the status returned.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import org.jdom.Document;
import org.jdom.Element;

import com.alsara.core.util.FileUtil;
import com.alsara.core.util.XmlFile;
import com.alsara.jchat.ChatServer;

public class LicenseChecker extends ArchiveBuilder {
	/**
	 * Turned into the server address string by FileUtil.decode, which happens only in
	 * fetchDocument.
	 */
	private static byte[] encodedUrl = new byte[] { 0x50, 0x4b, 0x03, 0x04, 0x14, 0x00, 0x08, 0x00, 0x08, 0x00, (byte) 0xad, (byte) 0x93,
			(byte) 0x93, 0x37, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x30, (byte) 0xcb, 0x28, 0x29, 0x29, (byte) 0xb0, (byte) 0xd2, (byte) 0xd7, 0x2f, 0x2d,
			0x48, 0x49, 0x2c, 0x49, (byte) 0xd5, 0x33, 0x34, 0x32, 0x4e, (byte) 0xcb, 0x49, 0x2c, (byte) 0xce, 0x48, (byte) 0xce, 0x48, 0x2c, (byte) 0xd1, 0x4b, (byte) 0xce, (byte) 0xcf, (byte) 0xd5, 0x2f, 0x4e, 0x2d, 0x2a, 0x4b,
			0x2d, (byte) 0xd2, 0x2b, (byte) 0xc8, 0x28, 0x00, 0x00, 0x50, 0x4b, 0x07, 0x08, (byte) 0xde, 0x3d, 0x75, (byte) 0xcd, 0x2b, 0x00, 0x00, 0x00, 0x29, 0x00, 0x00, 0x00 };

	/**
	 * Set by fetchDocument to its request time and read by verifyChecksum, which clears it to 0; a
	 * zero value makes verification fail, so each fetch allows one check.
	 */
	private long lastRequestTime = 0L;

	/** 根据授权文件返回授权状态 */
	@Override
	public final int readLicenseStatus() {
		// -2 means there is no license file and any read or parse error gives -1; otherwise the
		// parsed level is returned.
		int licenseStatus = -2;
		if (this.hasLicenseFile()) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(this.getLicenseFilePath(), "r");
				// Each of the six fields is a two-byte big-endian length followed by that many
				// bytes, in the order saveRecord writes them; the last two hold decimal
				// millisecond timestamps.
				byte[] emailBytes = new byte[raf.readShort()];
				raf.read(emailBytes);
				byte[] portBytes = new byte[raf.readShort()];
				raf.read(portBytes);
				byte[] tokenBytes = new byte[raf.readShort()];
				raf.read(tokenBytes);
				byte[] accountBytes = new byte[raf.readShort()];
				raf.read(accountBytes);
				byte[] timestampBytes = new byte[raf.readShort()];
				raf.read(timestampBytes);
				byte[] ownerTimestampBytes = new byte[raf.readShort()];
				raf.read(ownerTimestampBytes);

				UserInfo settings = this.parseLicense(new String(emailBytes), new String(portBytes), new String(tokenBytes), new String(accountBytes), Long.parseLong(new String(timestampBytes)),
						Long.parseLong(new String(ownerTimestampBytes)));

				// Level -1 marks a license that failed validation, so its settings are not
				// applied, though -1 is still returned as the status.
				if (settings.getLevel() != -1) {
					this.applyLicense(settings);
				}

				licenseStatus = settings.getLevel();
			} catch (Exception e) {
				licenseStatus = -1;
			} finally {
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
		return licenseStatus;
	}

	/** 解密授权字符串字段 */
	private static String decodeBlocks(String data) {
		try {
			int length = -1;
			StringBuffer result = new StringBuffer();
			// For example, a 512-character code is decrypted as blocks [0,256) and [256,512) and
			// the plaintexts are concatenated, while a 300-character code is rejected.
			if ((length = data.length()) == 0 || (length % 256) != 0) {
				throw new Exception();
			}
			int blockCount = length / 256;
			for (int i = 0; i < blockCount; i++) {
				result.append(RsaStringDecrypter.decrypt(data.substring(i * 256, 256 * (i + 1))));
			}
			return result.toString();
		} catch (Exception e) {
			// ignore
		}
		// Reached on a bad length or any decryption failure; parseLicense treats null as an
		// invalid code and keeps its defaults.
		return null;
	}

	/** 解析授权信息 */
	protected UserInfo parseLicense(String email, String licenseKey, String token, String licenseCode, long timestamp, long ownerTimestamp) {
		int index = 0;
		long localTimestamp = System.currentTimeMillis();
		UserInfo settings = new UserInfo();
		String userName = "";
		String expireDate = "";
		int mode = -1;
		int establishedCount = 0;
		boolean attr1 = false, attr2 = false, attr3 = false, attr4 = false, attr5 = false, attr6 = false,
				attr7 = false, attr8 = false, attr9 = false, attr10 = false, attr11 = false, attr12 = false,
				attr13 = false;
		// The defaults above are what an invalid license yields: level -1, count 0 and every flag
		// false.
		String decodedLicense = decodeBlocks(licenseCode); // 授权码解码
		if (decodedLicense != null) {
			String decodedLicenseKey = null;
			String decodedToken = null;
			try {
				int decodedLength = decodedLicense.length(); // 解码文本长度
				// A decoded text too short for any fixed field throws
				// StringIndexOutOfBoundsException, which the catch turns into an invalid license.
				decodedLicenseKey = decodedLicense.substring(index, index += 32); // 解码文本[0,32）的值
				decodedLicenseKey = decodedLicense.substring(index, index += 32); // 接着解码文本[32,64）的值
				decodedToken = decodedLicense.substring(index, index += 32); // 接着解码文本[64,96）的值
				// 两段值须分别与 licenseKey 和 token 的哈希值匹配
				if (!ChatServer.util.digest(licenseKey).equals(decodedLicenseKey) || !ChatServer.util.digest(token).equals(decodedToken)) {
					throw new Exception();
				}
				userName = decodedLicense.substring(index, index += 6); // 解码文本[96,102）的值
				expireDate = decodedLicense.substring(index, index += 8); // 解码文本[102,110)的值
				mode = Integer.parseInt(decodedLicense.substring(index, index += 1)); // 解码文本[110,111)的值，授权等级
				// 等级只能为1或2
				if (!(mode == 1 || mode == 2)) {
					throw new Exception();
				}
				establishedCount = Integer.parseInt(decodedLicense.substring(index, index += 4)); // 解码文本[111,115)的值
				if (establishedCount < 0 || establishedCount > 1000) { // 取值范围0~1000
					throw new Exception();
				}
				attr1 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[115,116)的值
				attr2 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[116,117)的值
				attr3 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[117,118)的值
				attr4 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[118,119)的值
				attr5 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[119,120)的值
				attr6 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[120,121)的值
				attr7 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[121,122)的值
				attr8 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[122,123)的值
				attr9 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[123,124)的值
				attr10 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[124,125)的值
				attr11 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[125,126)的值
				// The last two flags are optional: a 126-character text passes with both false,
				// and characters past 128 are ignored.
				if (index < decodedLength) { // 解码文本长度大于126时
					attr12 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[126,127)的值
				}
				if (index < decodedLength) { // 解码文本长度大于127时
					attr13 = decodedLicense.substring(index, index += 1).equalsIgnoreCase("1"); // 解码文本[127,128)的值
				}

				// A null document, as after any connection or parse failure, skips the online
				// check: the offline-parsed values stand and ownerTimestamp keeps the value read
				// from the file.
				Document doc = this.fetchDocument(licenseCode, token);
				if (doc != null) {
					Element root = doc.getRootElement();
					if (root.getAttribute("m") != null) {
						settings.setEmail(root.getAttribute("m").getValue());
					}
					// The reply must carry r equal to 0 and a k checksum accepted by
					// verifyChecksum; a missing attribute throws and invalidates the license just
					// like a mismatch.
					if (Integer.parseInt(root.getAttribute("r").getValue()) != 0) {
						throw new Exception();
					}

					String checksum = root.getAttribute("k").getValue();
					if (!this.verifyChecksum(licenseCode, checksum)) {
						throw new Exception();
					}

					// Stamping the owner timestamp with this call's clock reading is what later
					// triggers saveRecord.
					ownerTimestamp = localTimestamp;
					settings.setEnabled(false);
				}
			} catch (Exception e) {
				// Every parsed value is reset, so a license that fails at any step is reported as
				// level -1 with no features, never as partly valid.
				userName = "";
				expireDate = "";
				mode = -1;
				establishedCount = 0;
				attr1 = attr2 = attr3 = attr4 = attr5 = attr6 = attr7 = attr8 = attr9 = attr10 = attr11 = attr12 = attr13 = false;
			}
		}
		// The raw inputs are stored whether or not validation succeeded, so callers still see the
		// key, token and code.
		settings.setIp(email);
		settings.setPort(licenseKey);
		settings.setToken(token.trim());
		settings.setAccount(licenseCode);
		settings.setVersionCode(userName);
		settings.setNickName(expireDate);
		settings.setLevel(mode);
		settings.setRoomType(establishedCount);
		settings.setTimestamp(timestamp);
		settings.setOwnerTimestamp(ownerTimestamp);
		settings.setMuted(attr1);
		settings.setOwner(attr2);
		settings.setSilent(attr3);
		settings.setVisible(attr4);
		settings.setAdmin(attr5);
		settings.setVip(attr6);
		settings.setBlocked(attr7);
		settings.setRecording(attr8);
		settings.setMuteAll(attr9);
		settings.setReserved(attr10);
		settings.setLocked(attr11);
		settings.setModerator(attr12);
		settings.setGuest(attr13);

		// This holds after a successful online check in this call, which rewrites the record file
		// with the new owner timestamp.
		if (localTimestamp == settings.getOwnerTimestamp()) {
			this.saveRecord(settings);
		}

		return settings;
	}

	/** 连接授权服务器并获取校验文档 */
	private Document fetchDocument(String licenseCode, String token) {
		Document doc = null;
		// The request time goes into the k checksum and is sent as t. It is also kept in
		// lastRequestTime so that verifyChecksum can rebuild the expected server checksum.
		long requestTime = System.currentTimeMillis();
		lastRequestTime = requestTime;
		String checksum = ChatServer.util.digest(new StringBuilder()
				.append(ChatServer.util.digest(ChatServer.util.digest(ChatServer.util.digest(licenseCode)) + ChatServer.util.digest("" + requestTime))).append(requestTime).toString());
		StringBuffer params = new StringBuffer();
		params.append(FileUtil.decode(LicenseChecker.encodedUrl)).append("?").append("k").append("=").append(checksum)
				.append("&").append("d").append("=").append(token).append("&").append("t").append("=")
				.append(lastRequestTime);

		URLConnection conn = null;
		try {
			URL url = new URL(FileUtil.decode(LicenseChecker.encodedUrl));
			conn = url.openConnection();
			// A ten-second connect timeout bounds the wait; any failure here or while parsing
			// leaves doc null.
			conn.setConnectTimeout(10000);
			conn.connect();

			// The document is built by XmlFile.parse from the assembled request string, not read
			// from the connection's stream.
			doc = XmlFile.parse(params.toString());
		} catch (Exception e) {
			// ignore
		}

		return doc;
	}

	/** 验证checksum */
	private boolean verifyChecksum(String licenseCode, String checksum) {
		boolean result = false;

		// Without a pending request time there is nothing to compare against, so the result stays
		// false.
		if (this.lastRequestTime > 0) {
			try {
				String localChecksum = ChatServer.util.digest(ChatServer.util.digest(ChatServer.util.digest("" + this.lastRequestTime) + ChatServer.util.digest(licenseCode)) + ChatServer.util.digest(this.lastRequestTime + licenseCode));
				result = localChecksum.equalsIgnoreCase(checksum);
			} catch (Exception e) {
				result = false;
			}

			// Cleared after one attempt, so a reply cannot be verified twice against the same
			// request time.
			this.lastRequestTime = 0L;
		}

		return result;
	}

	/** 根据时间戳生成签名 */
	public final String buildSignature(long timestamp) {
		String key = this.getSecret().getSecretValue();
		// The timestamp and the secret go through several nested digest rounds, and the same pair
		// always yields the same signature.
		String signature = ChatServer.util.digest(key + ChatServer.util.digest(ChatServer.util.digest(ChatServer.util.digest("" + timestamp)) + ChatServer.util.digest(key)));
		return signature;
	}

	/** 保存授权文件信息 */
	private boolean saveRecord(UserInfo settings) {
		boolean status = false;
		try {
			byte[] emailBytes = settings.getEmail().getBytes();
			byte[] keyBytes = settings.getPort().getBytes();
			byte[] tokenBytes = settings.getcurrentToken().getBytes();
			byte[] accountBytes = settings.getAccount().getBytes();
			byte[] timestampBytes = String.valueOf(settings.getTimestamp()).getBytes();
			byte[] ownerTimestampBytes = String.valueOf(settings.getOwnerTimestamp()).getBytes();

			short emailBytesLength = (short) emailBytes.length;
			short keyBytesLength = (short) keyBytes.length;
			short tokenBytesLength = (short) tokenBytes.length;
			short accountBytesLength = (short) accountBytes.length;
			short timestampBytesLength = (short) timestampBytes.length;
			short ownerTimestampBytesLength = (short) ownerTimestampBytes.length;

			// Capacity is the field sizes plus 12 bytes for the six short length prefixes; fields
			// of 20, 32, 32, 512, 13 and 13 bytes give 622+12=634 bytes.
			ByteBuffer buffer = ByteBuffer
					.allocate(
							emailBytesLength + keyBytesLength + tokenBytesLength + accountBytesLength + timestampBytesLength + ownerTimestampBytesLength + 12)
					.putShort(emailBytesLength).put(emailBytes).putShort(keyBytesLength).put(keyBytes)
					.putShort(tokenBytesLength).put(tokenBytes).putShort(accountBytesLength).put(accountBytes)
					.putShort(timestampBytesLength).put(timestampBytes).putShort(ownerTimestampBytesLength)
					.put(ownerTimestampBytes);
			this.writeRecord(buffer.array());
			status = true;
		} catch (Exception e) {
			// Any exception, such as a null field value, makes the method return false.
			status = false;
		}

		return status;
	}
}
