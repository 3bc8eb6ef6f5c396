/*
 * Starts the chat server from the command line. A single "debug" or "verbose" argument sets the
 * log level to 0 or 1; any other argument, or any other count, leaves it unchanged. Constructing
 * FCServer then creates the ChatServer, which getChatServer returns from a static field. Any
 * Throwable during startup is logged and ends the process with status 1.
 */
package com.alsara.jchat;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;

import org.apache.log4j.Logger;

import unnamed.ChatServer;

public class FCServer {
	private static final Logger logger = Logger.getLogger(FCServer.class);
	
	private static ChatServer chatServer;
	
	public FCServer() {
		FCServer.chatServer = new ChatServer();
	}
	
	public static void main (String[] args) {
		try {
			if (args.length == 1) {
				if (args[0].equals("debug")) {
					com.alsara.jchat.ChatServer.logLevel = 0;
				}
				else if (args[0].equals("verbose")) {
					com.alsara.jchat.ChatServer.logLevel = 1;
				}
			}
		
			new FCServer();
		}
		catch (Throwable e) {
			LogHub.getInstance().log(new LogEvent(new LogSource(FCServer.logger), "Flash chat server uncatched exception: " + e, 2));
			System.exit(1);
		}
	}
	
	public static ChatServer getChatServer() {
		return chatServer;
	}
}
