/*
 * Maps one-character codes of server messages to constants. valueOf checks each constant in
 * declaration order and returns unknown, never null, for any code not listed. The codes run 0x01,
 * then 0x04 to 0x12, then 0x15 to 0x1C.
 */
package com.zalvalor.talisman.network.enums;

public enum TalismanServerMessageType {
    rfbPingReply(0x01),
    rfbSoundsUpload(0x04),
    rfbImageUpload(0x05),
    rfbSendPages(0x06),
    rfbPlaySound(0x07),
    rfbUpdateToolBar(0x08),
    rfbUpdateStatusBar(0x09),
    rfbShowAlert(0x0A),
    rfbDismissAlert(0x0B),
    rfbShowPage(0x0C),
    rfbSetButtonImage(0x0D),
    rfbSetButtonLabel(0x0E),
    rfbChangeSetting(0x0F),
    rfbConnectionReady(0x10),
    rfbClosePage(0x11),
    rfbSetServerInfo(0x12),
    rfbDisconnectClient(0x15),
    rfbPageShownUnlock(0x16),
    rfbSetLanguage(0x17),
    rfbSetActivityIndicator(0x18),
    /**
     * rfbDrawDot 0x19 and rfbDrawLine 0x1A use the same codes as the constants of the same names
     * in TalismanVideoMessageType.
     */
    rfbDrawDot(0x19),
    rfbDrawLine(0x1A),
    rfbUpdateTopStatusBar(0x1B),
    rfbSetRegionFormat(0x1C),
    /**
     * The char cast turns -1 into 0xFFFF, so a lookup of 0xFFFF ends on this constant by a match.
     */
    unknown(-1);

    private final char value;

    TalismanServerMessageType(int value) {
        this.value = (char) value;
    }

    public static TalismanServerMessageType valueOf(char value){
        TalismanServerMessageType[] serverMessageTypes = TalismanServerMessageType.values();
        for(TalismanServerMessageType smt : serverMessageTypes){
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
