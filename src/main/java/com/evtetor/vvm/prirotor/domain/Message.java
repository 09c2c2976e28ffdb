package com.evtetor.vvm.prirotor.domain;

public class Message {
	private MessageHeader messageHeader;
	private MessageBody messageBody;
	private Attachment[] attachments;
	/**
	 * @return the messageHeader
	 */
	public MessageHeader getMessageHeader() {
		return messageHeader;
	}
	/**
	 * @param messageHeader the messageHeader to set
	 */
	public void setMessageHeader(MessageHeader messageHeader) {
		this.messageHeader = messageHeader;
	}
	/**
	 * @return the messageBody
	 */
	public MessageBody getMessageBody() {
		return messageBody;
	}
	/**
	 * @param messageBody the messageBody to set
	 */
	public void setMessageBody(MessageBody messageBody) {
		this.messageBody = messageBody;
	}
	/**
	 * @return the attachments
	 */
	public Attachment[] getAttachments() {
		return attachments;
	}
	/**
	 * @param attachments the attachments to set
	 */
	public void setAttachments(Attachment[] attachments) {
		this.attachments = attachments;
	}
	
}
