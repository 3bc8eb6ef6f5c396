package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Optional;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import com.alsara.jchat.ChatServer;

public class ServerProcessMonitorTest {
	/** The media server child other than the one given, once it runs with these arguments. */
	private static ProcessHandle awaitChild(String arguments, ProcessHandle not) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Optional<ProcessHandle> child = ProcessHandle.current().children()
					.filter(p -> !p.equals(not) && p.info().commandLine().orElse("").endsWith(arguments)).findFirst();
			if (child.isPresent()) {
				return child.get();
			}
			Thread.sleep(100);
		}
		fail("no media server sub-process runs");
		return null;
	}

	@Test
	public void theMediaServerRunsFromTheServersCommandLineAndIsStartedAgainWhenItEnds() throws Exception {
		ChatHarness.startDefaultGroup();
		assertTrue(ChatServer.rtmpEnabled);
		String command = unnamed.ChatServer.mediaCommandLine();
		String arguments = command.substring(command.indexOf(" -server"));
		StringWriter log = new StringWriter();
		unnamed.ChatServer.log.addAppender(new WriterAppender(new SimpleLayout(), log));
		Thread watcher = new Thread(new ServerProcessMonitor(null, command));
		watcher.setDaemon(true);
		watcher.start();
		try {
			ProcessHandle first = awaitChild(arguments, null);
			first.destroy();
			awaitChild(arguments, first);
			assertTrue(log.toString().contains("Restarting flash chat server sub process"));
		} finally {
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
	}
}
