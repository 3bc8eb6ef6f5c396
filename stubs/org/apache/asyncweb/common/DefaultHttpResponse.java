/*
 * Stand-in for AsyncWeb (org.apache.asyncweb.common), which no registry serves: the response that
 * handlers build.
 */
package org.apache.asyncweb.common;

public class DefaultHttpResponse extends MutableHttpResponse {
}
