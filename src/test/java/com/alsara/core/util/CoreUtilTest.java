package com.alsara.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alsara.jchat.util.TokenCodec;

public class CoreUtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void xmlDocumentKeepsItsAttributesInOrder() throws Exception {
		Element room = new Element("room").setAttribute("name", "lobby").setAttribute("max", "50").setAttribute("des", "a & <b>");
		String path = new File(folder.getRoot(), "room.xml").getPath();
		assertEquals(true, XmlFile.write(new Document(new Element("rooms").addContent(room)), path));

		List attributes = XmlFile.read(new File(path)).getRootElement().getChild("room").getAttributes();
		assertEquals("name", ((Attribute) attributes.get(0)).getName());
		assertEquals("max", ((Attribute) attributes.get(1)).getName());
		assertEquals("a & <b>", ((Attribute) attributes.get(2)).getValue());
		assertEquals(false, XmlFile.write(new Document(new Element("x")), folder.getRoot().getPath()));
	}

	@Test
	public void digestIsTheHexMd5() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new SettingsCache().digest("abc"));
	}

	@Test
	public void tokenCodecRoundTrip() {
		TokenCodec codec = new TokenCodec();
		String ak = codec.encrypt("4e6f-1700000000000-abc");
		assertNotEquals("4e6f-1700000000000-abc", ak);
		assertEquals("4e6f-1700000000000-abc", codec.decrypt(ak));
		assertEquals("", codec.decrypt("not a token"));
	}

	@Test
	public void roomKeyRoundTrip() throws Exception {
		TextCipher roomKey = new TextCipher();
		roomKey.generateKey(64);
		assertEquals(64, roomKey.getKey().length());
		String sealed = TextCipher.encrypt("hello, 世界", roomKey.getKey());
		assertEquals("hello, 世界", TextCipher.decrypt(sealed, roomKey.getKey()));
	}

	@Test
	public void logEventReachesItsAppenderAtItsLevel() {
		final StringBuilder seen = new StringBuilder();
		Logger logger = Logger.getLogger("core-util-test");
		logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				seen.append(event.getLevel()).append(' ').append(event.getMessage()).append(';');
			}
			public boolean requiresLayout() {
				return false;
			}
			public void close() {
			}
		});
		LogHub.getInstance().log(new LogEvent(new LogSource(logger), "denied", 0));
		LogManager.getInstance().log(new LogItem(new LoggerAdapter(logger), "failed", 2));
		assertEquals(Level.INFO + " denied;" + Level.ERROR + " failed;", seen.toString());
	}
}
