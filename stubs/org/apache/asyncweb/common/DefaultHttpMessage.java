/*
 * Stand-in for AsyncWeb (org.apache.asyncweb.common), which no registry serves: the headers and
 * body that requests and responses share.
 */
package org.apache.asyncweb.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.mina.common.IoBuffer;

public class DefaultHttpMessage implements HttpMessage {
	private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
	private IoBuffer content;

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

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

	public void setHeader(String name, String value) {
		headers.remove(name);
		addHeader(name, value);
	}

	public Object getContent() {
		return content;
	}

	public void setContent(IoBuffer content) {
		this.content = content;
	}
}
