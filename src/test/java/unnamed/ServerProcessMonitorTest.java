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
		// the command line as unnamed.ChatServer's constructor builds it with RTMP on (not on Windows)
		String command = ChatServer.javaHome + ChatServer.fileSeparator + "bin" + ChatServer.fileSeparator + "java -server -Xms"
				+ ChatServer.rtmpMinMemory + "m -Xmx" + ChatServer.rtmpMaxMemory + "m -classpath " + ChatServer.classPath
				+ " com.alsara.core.flashmedia.transport.FlashMediaTransport -host=" + ChatServer.primaryServerIp
				+ " -port=" + ChatServer.primaryServerPort + " -application=" + ChatServer.rtmpApplication
				+ " -enablertmp=" + ChatServer.rtmpEnabled + " -rtmpaddress=" + ChatServer.rtmpServerIp
				+ " -rtmpport=" + ChatServer.rtmpPort + " -enablertmpt=" + false + " -rtmptaddress=" + ChatServer.bindAddress
				+ " -rtmptport=" + ChatServer.secondaryHttpPort + " -rtmpiothreads=" + ChatServer.rtmpListenWorkers
				+ " -rtmpeventthreads=" + ChatServer.rtmpMessageWorkers + " -rtmptiothreads=" + ChatServer.minThreads
				+ " -rtmpteventthreads=" + ChatServer.maxThreads + " -virtualhosts=" + ChatServer.allowedIps;
		String arguments = command.substring(command.indexOf(" -server"));
		StringWriter log = new StringWriter();
		ProcessLauncher.log.addAppender(new WriterAppender(new SimpleLayout(), log));
		Thread watcher = new Thread(new ServerProcessMonitor(null, command));
		watcher.setDaemon(true);
		watcher.start();
		try {
			ProcessHandle first = awaitChild(arguments, null);
			Thread.sleep(1000);
			assertTrue(first.isAlive());
			first.destroy();
			awaitChild(arguments, first);
			assertTrue(log.toString().contains("Restarting flash chat server sub process"));
		} finally {
			ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
		}
	}
}
