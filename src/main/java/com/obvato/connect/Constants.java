/*
 * String constants used as Google Analytics event categories and actions for recording,
 * connection, registration and settings events.
 */
package com.obvato.connect;

public class Constants {
	// Google Analytics Categories

	public static final String GA_CATEGORY_RECORD = "camera.record";
	public static final String GA_CATEGORY_CONNECTION= "camera.connection";
	public static final String GA_CATEGORY_REGISTRATION= "camera.registration";
	public static final String GA_CATEGORY_SETTINGS = "camera.settings";
	public static final String GA_CATEGORY_USB_CONNECTION= "camera.usb.connection";


	// Google Analytics Actions

	public static final String GA_ACTION_RECORDSTARTED = "record.started";
	/**
	 * Each action string starts with the last part of a category string, for example
	 * "connection.connected" with "camera.connection" and "usb.connection.connected" with
	 * "camera.usb.connection".
	 */
	public static final String GA_ACTION_CONNECTED = "connection.connected";
	public static final String GA_ACTION_USB_CONNECTED = "usb.connection.connected";

	public static final String GA_ACTION_CUIDADDED = "registration.cuid.added";
	public static final String GA_ACTION_FACEBOOKLOGIN = "registration.facebook.login";
	public static final String GA_ACTION_FACEBOOKLOGOUT = "registration.facebook.logout";
	public static final String GA_ACTION_SIGNIN = "registration.sign.in";
	public static final String GA_ACTION_SIGNUP = "registration.sign.up";
	public static final String GA_ACTION_GPS_ENABLED = "settings.gps.enabled";
	public static final String GA_ACTION_GPS_DISABLED = "settings.gps.disabled";
}
