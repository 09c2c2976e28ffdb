package com.evtetor.vvm.prirotor.domain;

import java.util.Arrays;

public class List {
	private FolderListEntry[] folders;
	private MessageListEntry[] messages;
	/**
	 * @return the folders
	 */
	public FolderListEntry[] getFolders() {
		return folders;
	}
	/**
	 * @param folders the folders to set
	 */
	public void setFolders(FolderListEntry[] folders) {
		this.folders = folders;
	}
	/**
	 * @return the messages
	 */
	public MessageListEntry[] getMessages() {
		return messages;
	}
	/**
	 * @param messages the messages to set
	 */
	public void setMessages(MessageListEntry[] messages) {
		this.messages = messages;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "List [folders=" + Arrays.toString(folders) + ", messages="
				+ Arrays.toString(messages) + "]";
	}
	
}
