package com.alsara.core.util;

import org.apache.log4j.Logger;

/**
 * LogSource under the name that the LogManager and AsyncLogger callers use.
 */
public class LoggerAdapter extends LogSource {
	public LoggerAdapter(Logger logger) {
		super(logger);
	}
}
