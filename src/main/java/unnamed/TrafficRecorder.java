/*
 * Runs a background thread that, every five minutes, appends one line with a timestamp, a
 * formatted date and a user count to a server-wide traffic file. It then appends one similar line
 * per group to a traffic file in that group's directory. Each line is comma-separated and ends in
 * CRLF. A failed write is logged and stops neither the loop nor the other groups. Interrupting the
 * thread ends it at the next loop check.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class TrafficRecorder extends Thread {
	private static final Logger logger = Logger
			.getLogger(TrafficRecorder.class);

	// 日期格式
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss a");

	public TrafficRecorder() {
		setName("RecordTraffic Thread");
	}

	@Override
	public void run() {
		while (true) {
			if (currentThread().isInterrupted())
				break;
			try {
				// 5分钟记录一次
				Thread.sleep(1000 * 60 * 5);

				OutputStream os = null;
				try {
					Date date = new Date();
					long timeStamp = date.getTime();
					String dateStr = dateFormat.format(date);

					// This is the server-wide user count; the per-group lines below use each
					// group's connection count instead.
					int count = RoomUser.getCount();

					StringBuffer sb = new StringBuffer();
					sb.append(timeStamp);
					sb.append(",");
					sb.append(dateStr);
					sb.append(",");
					sb.append(count);
					sb.append("\r\n");

					String fileName = com.alsara.jchat.ChatServer.dataPath
							+ com.alsara.jchat.ChatServer.fileSeparator
							+ "traffic.txt";
					// The file is opened in append mode, so each run adds a line instead of
					// replacing the file.
					os = new BufferedOutputStream(new FileOutputStream(
							fileName, true));
					// The platform default charset is used to turn the line into bytes.
					os.write(sb.toString().getBytes());
				} catch (Exception e) {
					LogHub.getInstance().log(
							new LogEvent(new LogSource(logger),
									"Record server traffic error: " + e, 2));
				} finally {
					if (os != null)
						try {
							os.close();
						} catch (IOException e) {
						}
				}
				// 保存聊天室流量
				recordGroupTraffic();
			} catch (Exception ex) {
				// Sleep clears the interrupt flag when it throws; setting it again lets the check
				// at the top of the loop end the thread.
				if (ex instanceof InterruptedException) {
					currentThread().interrupt();
				}
				LogHub.getInstance().log(
						new LogEvent(new LogSource(logger),
								"Record traffic error: " + ex, 2));
			}
		}
	}

	private void recordGroupTraffic() {
		// A group whose write fails is logged and skipped, and the remaining groups are still
		// written.
		ChatGroup[] groups = ChatGroup.getAllGroups();
		TimeZoneFormat format;
		for (ChatGroup group : groups) {
			OutputStream os = null;
			try {
				Date date = new Date();
				format = group.getTimeZoneFormat();
				// The timestamp is shifted by the group's offset in hours; for example, an offset
				// of 8 adds 8 × 3,600,000 = 28,800,000 ms.
				long time = date.getTime() + 1000 * 60 * 60
						* format.getOffset();

				String dateTime = group.getTimeZoneFormat().formatDateTime(date);
				int count = group.getConnectionCount();

				StringBuffer sb = new StringBuffer();
				sb.append(time);
				sb.append(",");
				sb.append(dateTime);
				sb.append(",");
				sb.append(count);
				sb.append("\r\n");
				String fileName = com.alsara.jchat.ChatServer.dataPath
						+ com.alsara.jchat.ChatServer.fileSeparator
						+ group.getGroupName()
						+ com.alsara.jchat.ChatServer.fileSeparator
						+ "traffic.txt";
				os = new BufferedOutputStream(new FileOutputStream(fileName,
						true));
				os.write(sb.toString().getBytes());
			} catch (Exception e) {
				LogHub.getInstance().log(
						new LogEvent(new LogSource(logger),
								"Record group traffic error: " + e, 2));
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {

					}
				}
			}
		}

	}
}
