package com.pribelix.androidportal;

/**
 * The portal's notification manager for a Unity app; its name tags the portal's notification log.
 */
public class UnityGCMNotificationManager {
}
