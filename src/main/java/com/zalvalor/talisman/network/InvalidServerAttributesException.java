/*
 * Checked exception carrying only a message about rejected server attributes.
 */
package com.zalvalor.talisman.network;

public class InvalidServerAttributesException extends Exception {

    public InvalidServerAttributesException(String string) {
        super(string);
    }
}
