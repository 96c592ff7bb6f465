package com.zalvalor.talisman.network.enums;

/**
 * Some codes (0x19, 0x1A) overlap TalismanServerMessageType, so decode with the enum for the
 * stream being read.
 */
public enum TalismanVideoMessageType {
    rfbFramebufferUpdate((int) 0x00),

    rfbEncodingPng((int) 0x07),

    rfbDrawDot((int) 0x19),

    rfbDrawLine((int) 0x1A),
    unknown(-1);

    private final char value;

    TalismanVideoMessageType(int value) {
        this.value = (char) value;
    }

    /**
     * Compares the private field directly because this enum has no getValue accessor.
     */
    public static TalismanVideoMessageType valueOf(char value){
        TalismanVideoMessageType[] serverMessageTypes = TalismanVideoMessageType.values();
        for(TalismanVideoMessageType smt : serverMessageTypes){
            if (smt.value == value){
                return smt;
            }
        }
        return unknown;
    }
}
