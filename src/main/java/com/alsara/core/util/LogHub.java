package com.alsara.core.util;

/**
 * The one place log events are written, through log4j.
 */
public class LogHub {
	private static final LogHub instance = new LogHub();

	protected LogHub() {
	}

	public static LogHub getInstance() {
		return instance;
	}

	public static LogHub getHub() {
		return instance;
	}

	public void log(LogEvent event) {
		event.write();
	}

	public void publish(LogEvent event) {
		log(event);
	}

	public void record(LogEvent event) {
		log(event);
	}

	public void post(LogEvent event) {
		log(event);
	}
}
