package unnamed;

import java.text.DecimalFormat;

import com.alsara.jchat.ChatServer;

/**
 * Fixed places and formats of the stored records.
 */
public final class ConfigKey {
	/** The data folder's default place. */
	public static final String DATA_DIR = "data";

	/** Where each group's folder, and in it its record file, lives. */
	public static final String BASE_DIR = ChatServer.groupsPath;

	public static final String RECORD_NAME = "record";

	/** Four digits, as the record's number fields are written. */
	public static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0000");

	private ConfigKey() {
	}
}
