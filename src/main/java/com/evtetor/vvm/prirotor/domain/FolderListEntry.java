package com.evtetor.vvm.prirotor.domain;

public class FolderListEntry {
	private String folderName;
	/**
	 * @return the folderName
	 */
	public String getFolderName() {
		return folderName;
	}
	/**
	 * @param folderName the folderName to set
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "FolderListEntry [folderName=" + folderName + "]";
	}
	
}
