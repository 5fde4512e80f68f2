/*
 * Holds shared string constants: the app package name, a notification action name, keys and
 * identifiers for third-party services, and a GCM sender id.
 */
package com.solberen.doamobile.constants;

public class ProjectConstants {
	
	public static final String PACKAGE_NAME = "com.solberen.doamobile";
	public static final String ACTION_NOTIFICATION = "com.solberen.notification";
	public static final String OL_APP_KEY = "YOUR_OL_APP_KEY";
	public static final String CHARTBOOST_APPID_ANDROID = "YOUR_CHARTBOOST_APP_ID";
	public static final String CHARTBOOST_APPSIGNATURE_ANDROID = "YOUR_CHARTBOOST_APP_SIGNATURE";
	
	public static final String GCM_SENDER_ID = "10001"; 
}
