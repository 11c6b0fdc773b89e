package com.tornerex.kidharhai.utils;

public class KidharHaiConstants {

	/**
	 * Single-shot ids of the help overlay steps: the title step and the members step.
	 */
	public static final long[] SHOWCASE_VIEW_IDS = { 101, 102 };
}
