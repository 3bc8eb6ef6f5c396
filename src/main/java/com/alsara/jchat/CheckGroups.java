/*
 * Command-line entry point whose only step is ChatGroupManager.checkAllGroups.
 */
package com.alsara.jchat;

import unnamed.ChatGroupManager;

public class CheckGroups {
	public static void main(String[] args) {
		ChatGroupManager.checkAllGroups();
	}
}
