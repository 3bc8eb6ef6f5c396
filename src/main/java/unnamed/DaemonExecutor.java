package unnamed;

import java.util.concurrent.Executor;

/**
 * Executor that runs each task on a new daemon thread
 */
final class DaemonExecutor implements Executor {

    DaemonExecutor(NetworkService server) {}

    public final void execute(Runnable task) {
        Thread thread = new Thread(task);
        // Daemon threads do not keep the JVM running once the non-daemon threads end.
        thread.setDaemon(true);
        thread.start();
    }
}
