package com.pribelix.android.sdk.exception;

/**
 * Thrown by OlAndroidLibrary.init() when the application or the options are not usable.
 */
public class InvalidOptionsException extends LibraryException {

    public InvalidOptionsException(String message) {
        super(message);
    }
}
