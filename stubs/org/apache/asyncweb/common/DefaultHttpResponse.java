/*
 * Stand-in for AsyncWeb (org.apache.asyncweb.common), which no registry serves: a response, 200 OK
 * until a status is set.
 */
package org.apache.asyncweb.common;

public class DefaultHttpResponse extends DefaultHttpMessage implements MutableHttpResponse {
	private HttpResponseStatus status = HttpResponseStatus.OK;
	private String reasonPhrase;

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public String getStatusReasonPhrase() {
		return reasonPhrase != null ? reasonPhrase : status.getDescription();
	}

	public void setStatusReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}
}
