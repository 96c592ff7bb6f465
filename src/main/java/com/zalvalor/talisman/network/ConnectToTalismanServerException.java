/*
 * Checked throwable carrying a message and cause; extends Throwable, so catch (Exception) misses
 * it.
 */
package com.zalvalor.talisman.network;

public class ConnectToTalismanServerException extends Throwable {

    public ConnectToTalismanServerException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
