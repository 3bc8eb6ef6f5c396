/*
 * Stand-in for the HTTP request type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: only the members this project calls.
 */
package org.apache.asyncweb.common;

import java.net.URI;
import java.util.List;
import java.util.Map;

public interface HttpRequest extends HttpMessage {
	URI getRequestUri();

	/**
	 * The first value of the query or form parameter, or null.
	 */
	String getParameter(String name);

	Map<String, List<String>> getParameters();
}
