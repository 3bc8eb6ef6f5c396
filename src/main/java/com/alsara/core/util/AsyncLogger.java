package com.alsara.core.util;

/**
 * LogHub under the name that the LogEntry callers use.
 */
public class AsyncLogger extends LogHub {
}
