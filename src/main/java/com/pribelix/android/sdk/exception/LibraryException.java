package com.pribelix.android.sdk.exception;

/**
 * Base of the checked exceptions the library throws to its caller.
 */
public class LibraryException extends Exception {

    public LibraryException(String message) {
        super(message);
    }
}
