package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.DummySession;
import org.apache.mina.common.IoBuffer;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.common.WriteFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpPathTest {
	private static final String POLICY = "<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"51127\"></allow-access-from></cross-domain-policy>";

	private ChatHarness harness;
	private int port;

	@Before
	public void start() {
		harness = new ChatHarness();
		harness.registry.register("policy-file-request", new CrossDomainPolicyHandler());
		port = harness.start();
	}

	@After
	public void stop() {
		harness.stop();
	}

	@Test
	public void policyFileRequestGetsThePolicy() throws Exception {
		try (ChatHarness.Client client = new ChatHarness.Client(port)) {
			client.send("<policy-file-request/>");
			assertEquals(POLICY, client.read());
		}
	}

	@Test
	public void unknownRequestGetsNoAnswerAndTheConnectionStaysUsable() throws Exception {
		try (ChatHarness.Client client = new ChatHarness.Client(port)) {
			client.send("<NoSuchRequest a=\"1\"/>");
			assertNull(client.read(500));
			client.send("<policy-file-request/>");
			assertEquals(POLICY, client.read());
		}
	}

	@Test
	public void framesSplitOrJoinedDecodeToTheirMessages() throws Exception {
		ZeroTerminatedDecoder decoder = new ZeroTerminatedDecoder();
		DummySession session = new DummySession();
		final List<Object> decoded = new ArrayList<Object>();
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush() {
			}
		};
		decoder.decode(session, IoBuffer.wrap("<Login userid=\"al".getBytes(StandardCharsets.UTF_8)), out);
		decoder.decode(session, IoBuffer.wrap("ice\" passwd=\"\"/>\0<Enter room=\"1\"/>\0<Ping/>\0".getBytes(StandardCharsets.UTF_8)), out);
		decoded.addAll(out.getMessageQueue());

		assertEquals(3, decoded.size());
		Message login = (Message) decoded.get(0);
		assertEquals("Login", login.getName());
		assertEquals("alice", login.getAttribute("userid").getValue());
		assertEquals("1", ((Message) decoded.get(1)).getAttribute("room").getValue());
		assertEquals("Ping", ((Message) decoded.get(2)).getName());
	}

	@Test
	public void escapedCharactersSurviveEncoderAndDecoder() throws Exception {
		Message talk = new Message("TalkMsg");
		talk.put("msg", "a < b & \"c\" > d, 你好");
		talk.setText("x<y&z");
		final List<IoBuffer> encoded = new ArrayList<IoBuffer>();
		new MessageEncoder().encode(new DummySession(), talk, new ProtocolEncoderOutput() {
			public void write(Object buffer) {
				encoded.add((IoBuffer) buffer);
			}

			public void mergeAll() {
			}

			public WriteFuture flush() {
				return null;
			}
		});
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush() {
			}
		};
		new ZeroTerminatedDecoder().decode(new DummySession(), encoded.get(0), out);

		Message back = (Message) out.getMessageQueue().poll();
		assertEquals("a < b & \"c\" > d, 你好", back.getAttribute("msg").getValue());
		assertEquals("x<y&z", back.getText());
	}
}
