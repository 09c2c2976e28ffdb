/*
 * IOException whose optional server answer becomes the REASON extra of a LOGIN_FAILED result.
 */
package com.evtetor.vvm.service;

import java.io.IOException;

public class LoginException extends IOException {
	
	private String resultAnswer;
	
	public LoginException(String msg) {
		super(msg);
	}
	
	public LoginException(String msg, String resultAnswer) {
		this(msg);
		this.resultAnswer = resultAnswer;
	}

	public String getResultAnswer() {
		return resultAnswer;
	}

}
