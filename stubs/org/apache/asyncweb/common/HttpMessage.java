/*
 * Stand-in for the HTTP message type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: the headers and body that requests and responses share.
 */
package org.apache.asyncweb.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.common.IoBuffer;

public class HttpMessage {
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private IoBuffer content;

	/**
	 * Every header, each with its values in order.
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	/**
	 * The first value of the header, whatever the case of its name, or null.
	 */
	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	public void addHeader(String name, String value) {
		if (!headers.containsKey(name)) {
			headers.put(name, new ArrayList<String>());
		}
		headers.get(name).add(value);
	}

	/**
	 * Replaces every value of the header.
	 */
	public void setHeader(String name, String value) {
		headers.remove(name);
		addHeader(name, value);
	}

	/**
	 * The body: an IoBuffer, or null.
	 */
	public Object getContent() {
		return content;
	}

	public void setContent(IoBuffer content) {
		this.content = content;
	}
}
