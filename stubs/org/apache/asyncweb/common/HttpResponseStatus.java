/*
 * Stand-in for the HTTP status type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: the statuses this project answers with.
 */
package org.apache.asyncweb.common;

public final class HttpResponseStatus {
	public static final HttpResponseStatus OK = new HttpResponseStatus(200, "OK");
	public static final HttpResponseStatus FORBIDDEN = new HttpResponseStatus(403, "Forbidden");
	public static final HttpResponseStatus NOT_FOUND = new HttpResponseStatus(404, "Not Found");

	private final int code;
	private final String description;

	private HttpResponseStatus(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
