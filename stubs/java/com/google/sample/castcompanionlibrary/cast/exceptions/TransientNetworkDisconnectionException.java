// Stand-in for the Cast Companion Library's TransientNetworkDisconnectionException (not served): thrown while the connection to the cast device is suspended.
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception {

    public TransientNetworkDisconnectionException() {
    }

    public TransientNetworkDisconnectionException(String detailMessage) {
        super(detailMessage);
    }

    public TransientNetworkDisconnectionException(Throwable cause) {
        super(cause);
    }
}
