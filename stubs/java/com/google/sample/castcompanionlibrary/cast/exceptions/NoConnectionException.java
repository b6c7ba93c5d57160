// Stand-in for the Cast Companion Library's NoConnectionException (not served): thrown when no cast device is connected.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException() {
    }

    public NoConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public NoConnectionException(Throwable cause) {
        super(cause);
    }
}
