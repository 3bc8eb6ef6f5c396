package com.alsara.core.http;

/**
 * The response formatter of an HTTP service.
 */
public class StandardResponseFormatter {
}
