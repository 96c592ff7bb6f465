package com.zalvalor.talisman.network.enums;

/**
 * Server-to-client codes share numbers with client codes (for example 0x0A), so always decode with
 * the enum for the message direction.
 */
public enum TalismanServerMessageType {
    rfbPingReply((int) 0x01),
    rfbSoundsUpload((int) 0x04),
    rfbImageUpload((int) 0x05),
    rfbSendPages((int) 0x06),
    rfbPlaySound((int) 0x07),
    rfbUpdateToolBar((int) 0x08),
    rfbUpdateStatusBar((int) 0x09),
    rfbShowAlert((int) 0x0A),
    rfbDismissAlert((int) 0x0B),
    rfbShowPage((int) 0x0C),
    rfbSetButtonImage((int) 0x0D),
    rfbSetButtonLabel((int) 0x0E),
    rfbChangeSetting((int) 0x0F),
    rfbConnectionReady((int) 0x10),
    rfbClosePage((int) 0x11),
    rfbSetServerInfo((int) 0x12),
    rfbDisconnectClient((int) 0x15),
    rfbPageShownUnlock((int) 0x16),
    rfbSetLanguage((int) 0x17),
    rfbSetActivityIndicator((int) 0x18),
    rfbDrawDot((int) 0x19),
    rfbDrawLine((int) 0x1A),
    rfbUpdateTopStatusBar((int) 0x1B),
    rfbSetRegionFormat((int) 0x1C),
    unknown(-1);

    private final char value;

    TalismanServerMessageType(int value) {
        this.value = (char) value;
    }

    /**
     * Unlisted codes, including 0x02, 0x03, 0x13 and 0x14, return unknown instead of throwing.
     */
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
