package com.alsara.core.util;

import org.apache.log4j.Logger;

/**
 * Where a log event comes from: the log4j logger that writes it.
 */
public class LogSource {
	private final Logger logger;

	public LogSource(Logger logger) {
		this.logger = logger;
	}

	public final Logger getLogger() {
		return logger;
	}
}
