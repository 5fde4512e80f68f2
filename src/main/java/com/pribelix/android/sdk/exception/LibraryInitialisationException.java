package com.pribelix.android.sdk.exception;

/**
 * Thrown when the library is used before it was initialised. Unchecked, since getInstance()
 * declares no throws clause.
 */
public class LibraryInitialisationException extends RuntimeException {

    public LibraryInitialisationException(String message) {
        super(message);
    }
}
