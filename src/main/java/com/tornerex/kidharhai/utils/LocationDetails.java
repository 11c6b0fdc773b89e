package com.tornerex.kidharhai.utils;

/**
 * One row of the location details list: time, address or coordinates, and accuracy text.
 */
public class LocationDetails {

	private String time;
	private String location;
	private String accuracy;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
}
