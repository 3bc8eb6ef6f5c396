/*
 * Stand-in for the HTTP request type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: a request as the decoder reads it.
 */
package org.apache.asyncweb.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest extends HttpMessage {
	private final URI requestUri;
	private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

	public HttpRequest(URI requestUri) {
		this.requestUri = requestUri;
	}

	public URI getRequestUri() {
		return requestUri;
	}

	/**
	 * The first value of the query or form parameter, or null.
	 */
	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		return values == null ? null : values.get(0);
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}

	public void addParameter(String name, String value) {
		if (!parameters.containsKey(name)) {
			parameters.put(name, new ArrayList<String>());
		}
		parameters.get(name).add(value);
	}
}
