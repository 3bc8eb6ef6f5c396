/*
 * Sends one page of the group's ban list to a logged-in user with permission. Optional fields set
 * the paging: "sort" and "asd" turn on sorting and pick ascending order when "1", "rpp" sets the
 * page size (default 50) and "pn" the zero-based page. The "RBanL" reply echoes these with total
 * pages "tpn" and total records "trn", followed by one "b" element per record on the page.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

public class RequestBanListHandler extends BaseHandler {

	private static final Logger logger = Logger
			.getLogger(RequestBanListHandler.class);

	public final void handle(ClientConnection connection, Object data) {
		Message message = (Message) data;
		RoomUser room2User = getUser(connection, data);
		if (room2User == null) {
			return;
		}
		if (!room2User.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		if (!room2User.hasPermission()) {
			LogHub.getInstance().log(
					new LogEvent(
							new LogSource(logger),
							"RequestBanList, no permission - "
									+ room2User.getNickname(),
							0));
			return;
		}
		ChatGroup room = room2User.getRoom();

		boolean sort = false;
		boolean asd = false;
		int rpp = 50;
		int pn = 0;
		if (message.getField("sort") != null) {
			sort = message.getField("sort").getValue().equals("1");
		}
		if (message.getField("asd") != null) {
			asd = message.getField("asd").getValue().equals("1");
		}
		if (message.getField("rpp") != null) {
			rpp = Integer.parseInt(message.getField("rpp").getValue());
		}
		if (message.getField("pn") != null) {
			pn = Integer.parseInt(message.getField("pn").getValue());
		}

		BanRecord[] datas = room.getBanList().getBanRecords();
		int trn = datas.length;

		// Sorting uses BanRecord's natural order, and descending is that order reversed. The
		// records are copied into a list first, so the array returned by getBanRecords is not
		// reordered.
		if (sort && trn > 0) {
			ArrayList al = new ArrayList();
			for (int i = 0; i < trn; i++) {
				al.add(datas[i]);
			}
			Collections.sort(al);
			if (!asd) {
				Collections.reverse(al);
			}
			datas = (BanRecord[]) al.toArray(new BanRecord[0]);
		}

		// calculate total pages number
		int tpn = trn / rpp;
		if (tpn * rpp != trn) {
			tpn = tpn + 1;
		}

		// calculate what to show
		if (pn < 0 || tpn <=1) {
			pn = 0;
		}
		// endIndex is the end of the requested page, capped at trn: page 2 of 120 records at 50
		// per page gives min(150, 120) = 120.
		int endIndex = 0;
		if (pn * rpp + rpp < trn) {
			endIndex = pn * rpp + rpp;
		} else {
			endIndex = trn;
		}
		// A page past the last one starts at the last page instead. With pn 5, tpn 3 and rpp 50,
		// startNumber is 100, endIndex is 120, and the reply still reports pn 5.
		int startNumber = 0;
		if (tpn > 0) {
			if (pn > tpn - 1)
				startNumber = rpp * (tpn - 1);
			else
				startNumber = rpp * pn;
		}

		Message result = new Message("RBanL");
		result.put("rpp", String.valueOf(rpp));
		result.put("pn", String.valueOf(pn));
		result.put("tpn", String.valueOf(tpn));
		result.put("trn", String.valueOf(trn));

		for (int i = startNumber; i < endIndex; i++) {
			Message item = buildBanMessage(datas[i]);
			result.add(item);

		}
		room2User.getConnection().write(result);
		room.log(room2User.getNickname() + "[ip: " + room2User.getIp()
				+ "] request ban list");
	}

	/**
	 * Builds one "b" element per record; empty strings and non-positive times or durations are
	 * left out, so the client must read a missing attribute as an absent value.
	 */
	private Message buildBanMessage(BanRecord user) {
		Message result = new Message("b");
		if (user.getUsername().length() > 0)
			result.put("un", user.getUsername());
		if (user.getNickname().length() > 0)
			result.put("unk", user.getNickname());
		if (user.getUserIp().length() > 0)
			result.put("uip", user.getUserIp());
		if (user.getSessionId().length() > 0)
			result.put("uuid", user.getSessionId());
		if (user.getStartTime() > 0)
			result.put("st", String.valueOf(user.getStartTime()));
		if (user.getDuration() > 0)
			result.put("d", String.valueOf(user.getDuration()));
		if (user.getReason().length() > 0)
			result.put("r", user.getReason());
		if (user.getOperator().length() > 0)
			result.put("op", user.getOperator());
		if (user.getOperatorIp().length() > 0)
			result.put("oip", user.getOperatorIp());
		return result;
	}

}
