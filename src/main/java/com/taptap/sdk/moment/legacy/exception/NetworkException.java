/*
 * A checked exception whose only content is the message passed in.
 */
package com.taptap.sdk.moment.legacy.exception;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
