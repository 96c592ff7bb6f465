/*
 * Checked exception carrying only a message about an unaccepted server type.
 */
package com.zalvalor.talisman.network;

public class InvalidTalismanServerTypeException extends Exception {

    public InvalidTalismanServerTypeException(String string) {
        super(string);
    }
}
