/*
 * Checked throwable with message and cause; it extends Throwable directly, bypassing catch
 * (Exception).
 */
package com.zalvalor.talisman.network;

public class ConnectionLostException extends Throwable {

    public ConnectionLostException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
