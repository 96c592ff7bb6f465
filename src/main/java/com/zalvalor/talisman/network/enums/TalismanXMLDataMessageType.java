package com.zalvalor.talisman.network.enums;

/**
 * Codes 0x15 and 0x16 match the client event codes of the same names in TalismanClientMessageType.
 */
public enum TalismanXMLDataMessageType {
    rfbItemSelectionEvent((int) 0x15),
    rfbDialogEvent((int) 0x16),
    unknown(-1);

    private final char value;

    TalismanXMLDataMessageType(int value) {
        this.value = (char) value;
    }

    /**
     * Any other code returns unknown.
     */
    public static TalismanXMLDataMessageType valueOf(char value){
        TalismanXMLDataMessageType[] serverMessageTypes = TalismanXMLDataMessageType.values();
        for(TalismanXMLDataMessageType smt : serverMessageTypes){
            if (smt.getValue() == value){
                return smt;
            }
        }
        return unknown;
    }

    public char getValue() {
        return value;
    }
}
