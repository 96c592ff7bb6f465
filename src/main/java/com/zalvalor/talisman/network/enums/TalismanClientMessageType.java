/*
 * Maps one-character client message codes to constants, and getValue turns a constant back into
 * its code. The codes are not contiguous: 0x02, 0x05, 0x0A, the run 0x0C to 0x18, then 0x1A, with
 * no 0x19.
 */
package com.zalvalor.talisman.network.enums;

public enum TalismanClientMessageType {
    rfbPingServer(0x02),
    rfbTapEvent(0x05),
    rfbAccelEvent(0x0A),
    rfbPanEvent(0x0C),
    rfbPinchRotateEvent(0x0D),
    rfbButtonTouchEvent(0x0E),
    rfbSetViewSizeEvent(0x0F),
    rfbCompassEvent(0x10),
    rfbAlertButtonTouchEvent(0x11),
    rfbSettingChangeEvent(0x12),
    rfbPageShownEvent(0x13),
    rfbPageHiddenEvent(0x14),
    rfbItemSelectionEvent(0x15),
    rfbDialogEvent(0x16),
    rfbItemTouchEvent(0x17),
    rfbBackToPageEvent(0x18),
    rfbClientSettingChangeEvent(0x1A),
    /**
     * The char cast turns -1 into 0xFFFF. A lookup of 0xFFFF therefore matches this constant,
     * which is the same result valueOf gives for any unmatched code.
     */
    unknown(-1);

    private final char value;

    TalismanClientMessageType(int value) {
        this.value = (char) value;
    }

    /**
     * This overloads the generated valueOf(String), so a call must pass a char to reach the code
     * lookup.
     */
    public static TalismanClientMessageType valueOf(char value){
        TalismanClientMessageType[] clientMessageTypes = TalismanClientMessageType.values();
        for(TalismanClientMessageType cmt : clientMessageTypes){
            if (cmt.getValue() == value){
                return cmt;
            }
        }
        return unknown;
    }

    public char getValue() {
        return value;
    }
}
