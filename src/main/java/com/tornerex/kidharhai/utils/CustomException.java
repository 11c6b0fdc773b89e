package com.tornerex.kidharhai.utils;

/**
 * Failure handed to the onFailure callbacks of KidharHaiAPI. The message is shown to the user.
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	public CustomException(String message) {
		super(message);
	}
}
