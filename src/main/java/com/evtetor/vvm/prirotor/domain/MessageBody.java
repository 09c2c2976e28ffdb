package com.evtetor.vvm.prirotor.domain;

public class MessageBody {
	private String body;
	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	
}
