/*
 * IOException whose optional server answer becomes the REASON extra of a CHANGE_PWD_FAILED result.
 */
package com.evtetor.vvm.service;

import java.io.IOException;

public class PasswordException extends IOException {
	
	private String resultAnswer;
	
	public PasswordException(String msg) {
		super(msg);
	}
	
	public PasswordException(String msg, String resultAnswer) {
		this(msg);
		this.resultAnswer = resultAnswer;
	}

	public String getResultAnswer() {
		return resultAnswer;
	}

}
