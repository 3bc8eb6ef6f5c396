package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.core.util.RegexEscaper;
import com.alsara.core.util.XmlFile;

/**
 * An admin sets the group's filter words in the form that Init sends them ("replace" and "word"
 * children with a "value"): they replace FilterWords in server.xml and the pattern that chat
 * messages are filtered with, as the group's start builds it. On success the request, with
 * result 0, goes to all the group's users; otherwise result 1 goes back to the sender.
 */
public class SetFilterWordsHandler extends BaseHandler {

	private static final Logger log = Logger.getLogger(SetFilterWordsHandler.class);

	private static String[] RESULT_MESSAGES = { "SET_FILTER_WORDS_SUCCESS", "SET_FILTER_WORDS_ERROR" };

	public final void handle(ClientConnection connection, Object message) {
		Message msg = (Message) message;
		RoomUser user = getUser(connection, message);
		if (user == null) {
			return;
		}
		if (!user.isLoggedIn()) {
			SessionUtil.disconnect(connection);
			return;
		}
		ChatGroup group = user.getRoom();
		if (!user.hasPermission()) {
			LogHub.getInstance().log(new LogEvent(new LogSource(log), "set filter words, no permission - " + user.getNickname(), 0));
			return;
		}
		int result = 0;
		try {
			String replace = msg.getAttribute("replace").getValue();
			// every word is read before the document changes, so a bad one leaves it as it was
			List<String> words = new ArrayList<String>();
			for (Message word : msg.getChildren()) {
				words.add(word.getAttribute("value").getValue());
			}
			synchronized (group.getLock()) {
				Element root = group.getDocument().getRootElement();
				Element filter = root.getChild("FilterWords");
				Element saved = (Element) filter.clone();
				filter.removeContent();
				filter.setAttribute("replace", replace);
				for (String text : words) {
					filter.addContent(new Element("word").setText(text));
				}
				if (XmlFile.save(group.getDocument(), group.getConfigPath())) {
					StringBuffer pattern = new StringBuffer();
					group.getFilterWords().clear();
					for (String text : words) {
						if (text.length() > 0 && text.length() <= 512) {
							group.addFilterWord(text);
							pattern.append(pattern.length() == 0 ? "(" : "|").append(RegexEscaper.escape(text));
						}
					}
					group.setFilterReplacement(replace);
					group.setFilterPattern(pattern.length() == 0 ? pattern : pattern.append(")"));
				} else {
					root.setContent(root.indexOf(filter), saved);
					result = 1;
				}
			}
		} catch (Exception e) {
			result = 1;
		}
		Message reply = msg.clone();
		reply.setAttribute("result", String.valueOf(result));
		if (result == 0) {
			group.broadcaster.broadcast(reply);
		} else {
			user.getConnection().write(reply);
		}
		group.logAction(user.getNickname() + "[ip: " + user.getIp() + "] set filter words -- " + RESULT_MESSAGES[result]);
	}
}
