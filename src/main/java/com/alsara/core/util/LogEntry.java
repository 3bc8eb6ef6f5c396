package com.alsara.core.util;

/**
 * LogEvent under the name that the AsyncLogger callers use.
 */
public class LogEntry extends LogEvent {
	public LogEntry(LogSource source, Object message, int level) {
		super(source, message, level);
	}
}
