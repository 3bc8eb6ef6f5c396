package com.alsara.core.util;

/**
 * LogEvent under the name that the LogManager callers use.
 */
public class LogItem extends LogEvent {
	public LogItem(LogSource source, Object message, int level) {
		super(source, message, level);
	}
}
