package com.evtetor.vvm.prirotor.domain;

public class MessageListEntry {
	private String uid;
	private boolean seen;
	private boolean deleted;
	private boolean recent;
	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}
	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * @return the seen
	 */
	public boolean isSeen() {
		return seen;
	}
	/**
	 * @param seen the seen to set
	 */
	public void setSeen(boolean seen) {
		this.seen = seen;
	}
	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}
	/**
	 * @param deleted the deleted to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	/**
	 * @param recent the recent to set
	 */
	public void setRecent(boolean recent) {
		this.recent = recent;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "MessageListEntry [uid=" + uid + ", seen=" + seen + ", deleted=" + deleted + ", recent=" + recent + "]";
	}
	
}
