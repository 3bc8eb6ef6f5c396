/*
 * Stand-in for the HTTP response type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: only the members this project calls.
 */
package org.apache.asyncweb.common;

import org.apache.mina.common.IoBuffer;

public interface MutableHttpResponse extends HttpMessage {
	/**
	 * Replaces every value of the header.
	 */
	void setHeader(String name, String value);

	void setContent(IoBuffer content);

	HttpResponseStatus getStatus();

	void setStatus(HttpResponseStatus status);

	/**
	 * The reason phrase of the status line: the one set, else the status's own.
	 */
	String getStatusReasonPhrase();

	void setStatusReasonPhrase(String reasonPhrase);
}
