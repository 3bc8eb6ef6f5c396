/*
 * Stand-in for the HTTP message type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: only the members this project calls.
 */
package org.apache.asyncweb.common;

import java.util.List;
import java.util.Map;

public interface HttpMessage {
	/**
	 * Every header, each with its values in order.
	 */
	Map<String, List<String>> getHeaders();

	/**
	 * The first value of the header, whatever the case of its name, or null.
	 */
	String getHeader(String name);

	/**
	 * The body: an IoBuffer, or null.
	 */
	Object getContent();
}
