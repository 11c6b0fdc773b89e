package com.tornerex.kidharhai.utils;

/**
 * The user's name, number and passkey as kept in SharedPrefs during onboarding.
 */
public class TempUserCreds {

	private String userName;
	private String userNumber;
	private String passkey;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getPasskey() {
		return passkey;
	}

	public void setPasskey(String passkey) {
		this.passkey = passkey;
	}
}
