package com.alsara.jchat.util;

import java.io.UnsupportedEncodingException;

/**
 * parseResponse returns the result code. onResult receives an error code and an optional cause.
 */
public interface AuthUrlCallback {
	public void onResult (int errorCode, Exception errorCause);
	
	public int parseResponse (String url, byte[] response) throws UnsupportedEncodingException;
}
