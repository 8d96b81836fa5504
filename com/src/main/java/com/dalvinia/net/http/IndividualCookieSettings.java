package com.dalvinia.net.http;

public class IndividualCookieSettings
{
	public String _name;

	/**
	 * Zero matches neither mode constant, so a new setting has no mode.
	 */
	public int _set_cookie_mode = 0;

	public String _set_cookie_constant = null;

	/**
	 * For SET_COOKIE_MODE_DATASET.
	 */
	public String _set_cookie_dataset = null;

	/**
	 * For SET_COOKIE_MODE_DATASET.
	 */
	public String _set_cookie_field = null;

	/**
	 * -1 indicates unused, 0 is the first occurrence, 1 is the next if present, etc.
	 */
	public int _instance = -1;

	public static final int SET_COOKIE_MODE_CONSTANT = 1;

	public static final int SET_COOKIE_MODE_DATASET = 2;

}
