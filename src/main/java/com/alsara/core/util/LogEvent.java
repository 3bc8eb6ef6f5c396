package com.alsara.core.util;

import org.apache.log4j.Level;

/**
 * One message for the log. The callers' level numbers are 0 info (access log), 1 warning (verbose
 * log only), 2 error (error log) and 3 debug.
 */
public class LogEvent {
	private static final Level[] LEVELS = { Level.INFO, Level.WARN, Level.ERROR, Level.DEBUG };

	private final LogSource source;
	private final Object message;
	private final int level;

	public LogEvent(LogSource source, Object message, int level) {
		this.source = source;
		this.message = message;
		this.level = level;
	}

	/**
	 * Writes the message through the source's logger; a number outside 0..3 logs as debug.
	 */
	public final void write() {
		source.getLogger().log(level >= 0 && level < LEVELS.length ? LEVELS[level] : Level.DEBUG, message);
	}
}
