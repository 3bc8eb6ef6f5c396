/*
 * Stand-in for the HTTP response type of AsyncWeb (org.apache.asyncweb.common), which no registry
 * serves: a response, 200 OK until a status is set.
 */
package org.apache.asyncweb.common;

public abstract class MutableHttpResponse extends HttpMessage {
	private HttpResponseStatus status = HttpResponseStatus.OK;
	private String reasonPhrase;

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	/**
	 * The reason phrase of the status line: the one set, else the status's own.
	 */
	public String getStatusReasonPhrase() {
		return reasonPhrase != null ? reasonPhrase : status.getDescription();
	}

	public void setStatusReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}
}
