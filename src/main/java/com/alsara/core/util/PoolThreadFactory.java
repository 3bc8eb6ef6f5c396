package com.alsara.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the named daemon threads of the worker pools.
 */
public final class PoolThreadFactory implements ThreadFactory {
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	private final AtomicInteger threadNumber = new AtomicInteger(1);
	private final String prefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";

	public Thread newThread(Runnable task) {
		Thread thread = new Thread(task, prefix + threadNumber.getAndIncrement());
		thread.setDaemon(true);
		return thread;
	}
}
