package com.pribelix.android.sdk.internal.settings;

import java.util.regex.Pattern;

/**
 * Checks of the values an app hands to the library.
 */
public class Validation {
    private static final int MAX_APP_KEY_LENGTH = 64;
    private static final Pattern DEVICE_UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * An app key is the one configured for the app: not blank and at most 64 characters.
     */
    public static boolean isValidAppKey(String appKey) {
        return appKey != null && appKey.trim().length() > 0 && appKey.length() <= MAX_APP_KEY_LENGTH;
    }

    /**
     * A device uuid is a UUID in its text form, e.g. "123e4567-e89b-12d3-a456-426614174000".
     */
    public static boolean isValidDeviceUuid(String deviceUuid) {
        return deviceUuid != null && DEVICE_UUID.matcher(deviceUuid).matches();
    }
}
