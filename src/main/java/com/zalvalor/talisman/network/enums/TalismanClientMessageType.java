package com.zalvalor.talisman.network.enums;

/**
 * Codes are sent as chars; gaps in the numbering (0x03, 0x04, 0x19) are simply not mapped here.
 */
public enum TalismanClientMessageType {
    rfbPingServer((int) 0x02),
    rfbTapEvent((int) 0x05),
    rfbAccelEvent((int) 0x0A),
    rfbPanEvent((int) 0x0C),
    rfbPinchRotateEvent((int) 0x0D),
    rfbButtonTouchEvent((int) 0x0E),
    rfbSetViewSizeEvent((int) 0x0F),
    rfbCompassEvent((int) 0x10),
    rfbAlertButtonTouchEvent((int) 0x11),
    rfbSettingChangeEvent((int) 0x12),
    rfbPageShownEvent((int) 0x13),
    rfbPageHiddenEvent((int) 0x14),
    rfbItemSelectionEvent((int) 0x15),
    rfbDialogEvent((int) 0x16),
    rfbItemTouchEvent((int) 0x17),
    rfbBackToPageEvent((int) 0x18),
    rfbClientSettingChangeEvent((int) 0x1A),
    /**
     * -1 cast to char becomes 0xFFFF, so a received 0xFFFF code resolves to unknown just like any
     * unlisted code.
     */
    unknown(-1);

    private final char value;

    TalismanClientMessageType(int value) {
        this.value = (char) value;
    }

    /**
     * Linear scan over the constants; this overload takes a char and does not clash with the
     * generated valueOf(String).
     */
    public static TalismanClientMessageType valueOf(char value){
        TalismanClientMessageType[] serverMessageTypes = TalismanClientMessageType.values();
        for(TalismanClientMessageType smt : serverMessageTypes){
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
