package com.alsara.core.flashmedia.transport;

/**
 * Stand-in for the RTMP media server program that the chat server launches and watches as a
 * sub-process when RTMP is on (unnamed.ChatServer builds its command line: -host=, -port=,
 * -application=, -enablertmp= ...). It serves no RTMP: it prints the arguments it was given and
 * keeps running until it is ended.
 */
public final class FlashMediaTransport {
	public static void main(String[] args) throws InterruptedException {
		System.out.println("Media server stand-in started: " + String.join(" ", args));
		Thread.sleep(Long.MAX_VALUE);
	}
}
