package com.evtetor.vvm.prirotor.domain;

public class Greeting {
	private String uid;
	private String greetingType;
	private boolean greetingOn;
	private Attachment attachment;
	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * @param greetingType the greetingType to set
	 */
	public void setGreetingType(String greetingType) {
		this.greetingType = greetingType;
	}
	/**
	 * @param greetingOn the greetingOn to set
	 */
	public void setGreetingOn(boolean greetingOn) {
		this.greetingOn = greetingOn;
	}
	/**
	 * @param attachment the attachment to set
	 */
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}
	
}
