/*
 * Starts a MINA NIO socket acceptor on the configured host and port. The acceptor is built on
 * first start, an ordered thread-pool filter may be added, and the exception monitor is installed
 * globally once the bind succeeds. The IoHandler, and optionally an acceptor or exception monitor,
 * must be set before start; onStart runs after the bind check and before any setup. If anything
 * fails, the acceptor is disposed and cleared so a later start builds a new one.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.DefaultIoFilterChainBuilder;
import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import com.alsara.core.util.PoolThreadFactory;

/**
 * 使用 MINA 的 Socket 伺服器.<br>
 * 
 */
public class SocketServer extends SocketServerBase implements NetworkService {

	private IoHandler ioHandler;

	private IoAcceptor acceptor;

	private ExecutorService executor;

	private boolean started = false;

	private InetSocketAddress localAddress;

	/**
	 * If still unset, start fills this with an ExceptionLogger; it becomes MINA's process-wide
	 * instance only after a successful bind.
	 */
	private ExceptionMonitor exceptionMonitor;

	private LogLevel logLevel = LogLevel.WARN;

	/**
	 * 啟動時呼叫，供子類別覆寫.
	 */
	protected void onStart() {
	};

	public final InetSocketAddress getLocalAddress() {
		return localAddress;
	}

	public final IoHandler getIoHandler() {
		return ioHandler;
	}

	public final void setIoHandler(IoHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	public final void start() {
		boolean ok = false;
		try {
			checkBindable();
			onStart();

			if (exceptionMonitor == null)
				exceptionMonitor = new ExceptionLogger();

			// 初始化 acceptor
			if (acceptor == null) {
				NioSocketAcceptor tmp = null;

				// A max thread count of 0 runs the I/O processor on a DaemonExecutor; any other
				// value is passed to NioSocketAcceptor as its processor count.
				if (getMaxThreads() == 0) {
					tmp = new NioSocketAcceptor(new NioProcessor(
							new DaemonExecutor(this)));
				} else {
					tmp = new NioSocketAcceptor(getMaxThreads());
				}

				// Address reuse lets a restarted server bind the port again while old sockets are
				// still closing. SO_LINGER -1 keeps the system's default close behaviour, and up
				// to 100 pending connections may queue.
				tmp.setReuseAddress(true);
				tmp.getSessionConfig().setReuseAddress(true);
				tmp.getSessionConfig().setSoLinger(-1);
				tmp.setBacklog(100);
				acceptor = tmp;
			}

			// 設定 filter chain
			DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();

			// 設定 thread pool
			if (executor == null && getMaxThreads() > 0 && getBacklog() > 0) {
				// The pool grows from 0 to getBacklog() threads and drops idle ones after 300
				// seconds, keeping each session's events in order. It is created only when max
				// threads and backlog are both positive and no executor exists yet.
				executor = new OrderedThreadPoolExecutor(0, getBacklog(), 300,
						TimeUnit.SECONDS, new PoolThreadFactory());

				chain.addLast("threadPool", new ExecutorFilter(executor));
			}

			// 設定 handler
			acceptor.setHandler(ioHandler);

			// 開啟 socket 監聽
			localAddress = new InetSocketAddress(getHost().equals("*") ? "0.0.0.0" : getHost(), getPort());

			acceptor.bind(localAddress);

			ExceptionMonitor.setInstance(exceptionMonitor);

			ok = true;
		} catch (IOException e) {
			throw throwUnchecked(e);
		} finally {
			// Any failure, checked or not, leaves ok false, so the acceptor, even one set from
			// outside, is disposed and set to null.
			if (!ok) {
				if (acceptor != null) {
					acceptor.dispose();
					acceptor = null;
				}
			}
		}
	}

	public final IoAcceptor getAcceptor() {
		return acceptor;
	}

	public final void setAcceptor(IoAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * Sets the {@link ExceptionMonitor} to use. The default value is a
	 * {@link ExceptionLogger} instance.
	 */
	public final void setExceptionMonitor(ExceptionMonitor exceptionMonitor) {
		this.exceptionMonitor = exceptionMonitor;
	}

	// 不需宣告即重新拋出原例外
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the IOException propagates unchanged without a throws
		// clause.
		throw (T) thrown;
	}

}
