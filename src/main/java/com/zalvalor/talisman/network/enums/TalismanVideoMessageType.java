/*
 * Maps video message codes to constants, returning unknown for any code not listed. It declares no
 * getter, so valueOf compares the private field directly.
 */
package com.zalvalor.talisman.network.enums;

public enum TalismanVideoMessageType {
    rfbFramebufferUpdate(0x00),

    rfbEncodingPng(0x07),

    rfbDrawDot(0x19),

    rfbDrawLine(0x1A),
    /**
     * The cast turns -1 into 0xFFFF, the only code that matches unknown directly.
     */
    unknown(-1);

    private final char value;

    TalismanVideoMessageType(int value) {
        this.value = (char) value;
    }

    public static TalismanVideoMessageType valueOf(char value){
        TalismanVideoMessageType[] videoMessageTypes = TalismanVideoMessageType.values();
        for(TalismanVideoMessageType vmt : videoMessageTypes){
            if (vmt.value == value){
                return vmt;
            }
        }
        return unknown;
    }
}
