package com.evtetor.vvm.prirotor.domain;

public class MessageHeader {
	private int contentDuration;
	private String contentType;
	private String date;
	private String from;
	private String importance;
	private String messageContext;
	private String mimeVersion;
	private String sensivity;
	private String subject;
	private String to;
	private String xContentPages;
	private String xOriginalMsgUid;
	/**
	 * @return the contentDuration
	 */
	public int getContentDuration() {
		return contentDuration;
	}
	/**
	 * @param contentDuration the contentDuration to set
	 */
	public void setContentDuration(int contentDuration) {
		this.contentDuration = contentDuration;
	}
	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * @param from the from to set
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	/**
	 * @return the importance
	 */
	public String getImportance() {
		return importance;
	}
	/**
	 * @param importance the importance to set
	 */
	public void setImportance(String importance) {
		this.importance = importance;
	}
	/**
	 * @param messageContext the messageContext to set
	 */
	public void setMessageContext(String messageContext) {
		this.messageContext = messageContext;
	}
	/**
	 * @param mimeVersion the mimeVersion to set
	 */
	public void setMimeVersion(String mimeVersion) {
		this.mimeVersion = mimeVersion;
	}
	/**
	 * @return the sensivity
	 */
	public String getSensivity() {
		return sensivity;
	}
	/**
	 * @param sensivity the sensivity to set
	 */
	public void setSensivity(String sensivity) {
		this.sensivity = sensivity;
	}
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	/**
	 * @param to the to to set
	 */
	public void setTo(String to) {
		this.to = to;
	}
	/**
	 * @param xContentPages the xContentPages to set
	 */
	public void setxContentPages(String xContentPages) {
		this.xContentPages = xContentPages;
	}
	/**
	 * @param xOriginalMsgUid the xOriginalMsgUid to set
	 */
	public void setxOriginalMsgUid(String xOriginalMsgUid) {
		this.xOriginalMsgUid = xOriginalMsgUid;
	}
	
}
