package com.alsara.core.util;

/**
 * LogHub under the name that the LogItem callers use.
 */
public class LogManager extends LogHub {
}
