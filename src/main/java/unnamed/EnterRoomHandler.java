package unnamed;

import org.apache.log4j.Logger;

import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;

/**
 * 進入房間的請求Handler類.<br>
 * 
 */
public class EnterRoomHandler extends BaseHandler {

	// LOG表
	private static final Logger log = Logger.getLogger(EnterRoomHandler.class);

	/**
	 * Replies with "Enter" first. On success it then broadcasts the join notices and queues the
	 * remaining member batches and room history.
	 */
	public final void handle(ClientConnection session, Object msg) {
		Message msgObj = (Message) msg;
		RoomUser u = getRoomUser(session, msg);
		if (u == null)
			return;

		// Handling continues after the disconnect.
		if (!u.isReady())
			SessionUtil.disconnect(session);

		ChatGroup parent = u.getParentRoom();
		u.touch();

		Message m = null;
		String enterRoom = "";
		String rid = "";
		String password = "";
		boolean invisible = false;
		ChatRoom currentRoom = null;

		try {
			// A missing "room" attribute throws here, is logged, and ends with a disconnect.
			rid = msgObj.getAttribute("room").getValue();
		} catch (Exception me) {
			LogHub.getHub().publish(
					new LogEvent(new LogSource(log), "error room info: " + me,
							2));
			SessionUtil.disconnect(session);
			return;
		}

		if (msgObj.getAttribute("pwd") != null)
			password = msgObj.getAttribute("pwd").getValue();

		// Enter 時，隱形設定

		if (u.canBeInvisible() && parent.allowsInvisible() && msgObj.getAttribute("invisible") != null && msgObj.getAttribute("invisible").getValue().equals("1")) {
			// Invisible only when the user and the parent room both allow it and the attribute is
			// "1".
			invisible = true;
		}

		if (msgObj.getAttribute("ps") != null) {
			u.setPersonalStatus(msgObj.getAttribute("ps").getValue());
		}

		// 是否隱藏 Room Check
		if (msgObj.getAttribute("rc") != null) {
			u.setRoomCheckHidden(msgObj.getAttribute("rc").getValue().equals("1") ? true : false);
		}


		// 記錄 time-stamp，一次性處理時要使用，如此 client 端才能夠知道是屬於哪一個 go / enter 的回覆
		long ct = System.currentTimeMillis();

		// 檢查看看要進入的房間，是否存在了？
		currentRoom = null;

		// A numeric rid is looked up by id only. Otherwise it is looked up by name, and rid
		// becomes that room's id so every reply carries the id.
		try {
			Integer.parseInt(rid);
			currentRoom = parent.getRoomById(rid);
		} catch (Exception e) {
			currentRoom = parent.getRoomByName(rid);

			if (currentRoom != null)
				rid = currentRoom.getRoomId();
		}

		int userCount = 0;

		// 回覆 request
		enterRoom = "Enter";
		Message userEnterRoomObj = new Message(enterRoom);
		userEnterRoomObj.setAttribute("id", rid);

		userEnterRoomObj.setAttribute("ct", ct + "");

		int rs = 0;
		Message inNotice = null;
		Message outNotice = null;

		RoomUser members[] = null;

		if (currentRoom == null) {
			LogHub.getHub().publish(
					new LogEvent(new LogSource(log),
							"enter a error room, not exist the room: " + rid,
							1));
			// Result 6 tells the client the room does not exist.
			rs = 6;

			userEnterRoomObj.setAttribute("result", rs + "");

		} else {

			// 檢 已經進入過房間 如果有要清除
			ChatRoom oldRoom = u.getCurrentRoom();
			if (oldRoom != null) {
				// The user leaves the previous room before joining, so only one room holds them.
				oldRoom.removeUser(u, 0);
				if (ChatServer.logLevel != 3)
					LogHub.getHub().publish(
							new LogEvent(new LogSource(log),
									"user enter room, but not quit the first room -- " + u.getAccountId() + " -- " + oldRoom.getRoomName(),
									3));
			}

			JoinResult result = currentRoom.addUser(u, password, invisible,
					false);

			rs = result.getResult();
			inNotice = result.getInNotice();
			outNotice = result.getOutNotice();

			userEnterRoomObj.setAttribute("result", rs + "");

			// 進入成功
			if (rs == 0) {
				// 設定 Room 的基本資料
				int num = currentRoom.countActiveUsers();
				userEnterRoomObj.setAttribute("count", num + "");
				userEnterRoomObj.setAttribute("passMessage", currentRoom.getPassAllMessages() ? "true" : "false");
				userEnterRoomObj.setAttribute("name", currentRoom.getRoomName());
				userEnterRoomObj.setAttribute("em", currentRoom.getRoomSettings().isEnabled() ? "1" : "0");

				// 產生房間的 key
				if (parent.usesRoomKey()) {
					String key = currentRoom.getRoomKey();

					if (ChatServer.logLevel != 3)
						LogHub.getHub().publish(
								new LogEvent(new LogSource(log),
										"room " + currentRoom.getRoomName() + " key:***",
										3));

					userEnterRoomObj.setAttribute("k", u.encodeKey(key));
				}

				if (u.getUserType() != ChatServer.dbTypeCommon) {
					int userCountLimit = 0;

					members = currentRoom.getUsers();
					userCount = members.length;

					// The reply carries at most 50 members, and the rest follow in batches. The
					// user stays not ready until the batches are delivered.
					if (userCount > 50) {
						userCountLimit = 50;
						u.setReady(false);
					} else {
						// Ready at once only without a queue limit. Otherwise readiness waits for
						// the history step below.
						u.setReady(parent.getQueueLimit() <= 0);
						userCountLimit = userCount;
						// "e" = 1 tells the client the member list in this reply is complete.
						userEnterRoomObj.setAttribute("e", "1");
					}

					for (int i = 0; i < userCountLimit; i++) {
						RoomUser user = members[i];

						// 排除蓋台的假 user
						if (user.isFake())
							continue;

						try {
							Message mmReponse = user.createUserMessage(u);

							if (mmReponse != null) {
								userEnterRoomObj.addChild(mmReponse);
							}
						} catch (Exception ex) {
						}

					}

					if (!u.canTalk()) {
						userEnterRoomObj.setAttribute("talk", "no");
					}
				} else {
					// Users of type dbTypeCommon receive no member list and are ready immediately.
					u.setReady(true);
				}

				// The monitors are told of the entry.
				parent.monitorLogger.logAction(u, 3);
			}

		}

		// Written before the notices and batches, so the client sees Enter first.
		u.getSession().write(userEnterRoomObj);

		try {
			// Notices go out only when addUser returned both of them.
			if (inNotice != null && outNotice != null) {
				currentRoom.broadcastPacket(inNotice, u.getSession(), outNotice, 0);
			}

			// dbTypeCommon 類型的使用者或進入失敗時，不執行後面的分批傳送
			if (u.getUserType() == ChatServer.dbTypeCommon || rs != 0)
				return;

			// 確定進入成功，分批送出 Room 內其餘的 User 資料
			long queueTime = System.currentTimeMillis();

			if (userCount > 50) {
				QueuedWrite queuedWrite = null;

				int currentPos = 50;

				int size = 50;
				// Example: 120 members leaves 70 after the first 50. ceil(70 / 50) = 2 batches, of
				// 50 and 20. "s" carries this count.
				int cc = (int) Math.ceil((double) (userCount - currentPos) / size);

				for (int ii = 0; ii < cc; ii++) {
					Message userEnterRoomListObj = new Message("EnterRoomList");

					if (ii == (cc - 1)) {
						userEnterRoomListObj.setAttribute("e", "1");
					}
					userEnterRoomListObj.setAttribute("id", currentRoom.getRoomId());
					userEnterRoomListObj.setAttribute("ct", ct + "");
					userEnterRoomListObj.setAttribute("s", cc + "");

					// Fake users still advance currentPos, so a batch can hold fewer than 50
					// entries.
					for (int iii = 0; iii < size && currentPos < userCount; iii++, currentPos++) {
						RoomUser user = members[currentPos];

						// 排除蓋台的假 user
						if (user.isFake())
							continue;

						try {
							Message mmReponse = user.createUserMessage(u);

							if (mmReponse != null) {
								userEnterRoomListObj.addChild(mmReponse);
							}
						} catch (Exception e) {
						}
					}

					// 最後一批且不需送排隊訊息時，標記為完成
					if (ii >= (cc - 1) && parent.getQueueLimit() <= 0)
						queuedWrite = new QueuedWrite(u, rid, parent.getSender(), userEnterRoomListObj, queueTime, u.getSession(), true);
					else
						queuedWrite = new QueuedWrite(u, rid, parent.getSender(), userEnterRoomListObj, queueTime, u.getSession());
					// Every batch shares ct and queueTime, which lets the client tie it to this
					// Enter.
					parent.enqueue(queuedWrite);
				}
			}

			// ---
			{
				// With a queue limit, history goes out as one final QueueMessage. An empty history
				// marks the user ready right away.
				if (parent.getQueueLimit() > 0) {
					Message history[] = currentRoom.getHistory();
					int len = history.length;

					if (len > 0) {
						Message sQueue = new Message("QueueMessage");
						sQueue.setAttribute("id", currentRoom.getRoomId());
						for (int i = 0; i < len; i++) {
							// Cloned, so the room's stored history entries are not added into the
							// new message.
							m = history[i].clone();

							sQueue.addChild(m);
						}

						QueuedWrite queuedWrite = new QueuedWrite(u, rid, parent.getSender(), sQueue, queueTime, u.getSession(), true);
						parent.enqueue(queuedWrite);
					} else {
						u.setReady(true);
					}
				}
			}

		} catch (Exception e) {
			// Errors after the reply are only logged. The client has already received Enter.
			LogHub.getHub().publish(
					new LogEvent(new LogSource(log),
							"enterRoom error --" + e, 2));
		}
	}

}
