/*
 * Covers just two codes, 0x15 and 0x16. These are the codes of rfbItemSelectionEvent and
 * rfbDialogEvent in TalismanClientMessageType, and any other code maps to unknown.
 */
package com.zalvalor.talisman.network.enums;

public enum TalismanXMLDataMessageType {
    rfbItemSelectionEvent(0x15),
    rfbDialogEvent(0x16),
    unknown(-1);

    private final char value;

    TalismanXMLDataMessageType(int value) {
        this.value = (char) value;
    }

    public static TalismanXMLDataMessageType valueOf(char value){
        TalismanXMLDataMessageType[] dataMessageTypes = TalismanXMLDataMessageType.values();
        for(TalismanXMLDataMessageType dmt : dataMessageTypes){
            if (dmt.getValue() == value){
                return dmt;
            }
        }
        return unknown;
    }

    public char getValue() {
        return value;
    }
}
