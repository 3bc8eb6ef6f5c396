/*
 * Runs an external command as a child process and copies its error and output streams through two
 * StreamPrinter threads. When the process exits, it waits ten seconds and starts the command
 * again, repeating until starting or waiting throws.
 */
package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

final class ServerProcessMonitor implements Runnable {
	private final String command;

	ServerProcessMonitor(final ChatServer launcher, final String command) {
		this.command = command;
	}

	public final void run() {
		this.runProcess();
	}

	private void runProcess() {
		try {
			Process process = Runtime.getRuntime().exec(this.command);
			StreamPrinter errorPrinter = new StreamPrinter(process
					.getErrorStream(),"ERROR");
			// Both streams are read by their own threads, started before waitFor, so output is
			// consumed while the command runs.
			errorPrinter.start();
			StreamPrinter outputPrinter = new StreamPrinter(process
					.getInputStream(),"STDOUT");
			outputPrinter.start();
			process.waitFor();
			process.destroy();
			// Each restart follows a 10000 ms pause after the previous process ends. The repeat is
			// a recursive call that stops only when an exception reaches the catch.
			Thread.sleep(10000);

			LogHub.getInstance().log(new LogEvent(new LogSource(ChatServer.log),
					 "Restarting flash chat server sub process", 2));
			runProcess();
		} catch (Exception e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(ChatServer.log),
					"Starting flash chat server sub process error:" + e, 2));
		}
	}
}
