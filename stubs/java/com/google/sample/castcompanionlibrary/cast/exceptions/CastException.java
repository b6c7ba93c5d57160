// Stand-in for the Cast Companion Library's CastException (not served): thrown when the cast manager cannot be had or used.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception {

    public CastException() {
    }

    public CastException(String detailMessage) {
        super(detailMessage);
    }

    public CastException(Throwable cause) {
        super(cause);
    }
}
