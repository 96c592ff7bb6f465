/*
 * Maps the one-character server kind codes 0x00 to 0x05 to constants. valueOf checks each constant
 * in declaration order and returns ServerUnknown for any code not listed, so it never returns
 * null.
 */
package com.zalvalor.talisman.network.enums;

public enum ServerType {
    ServerUnknown(0x00),
    ServerIMAlign(0x01),
    ServerIMInspect(0x02),
    ServerIMInspectProbing(0x03),
    ServerIMEdit(0x04),
    ServerIMSurvey(0x05);

    private final char value;

    ServerType(int value) {
        this.value = (char) value;
    }

    /**
     * ServerUnknown holds 0x00, so a lookup of code 0 returns it by a match rather than by the
     * fallback.
     */
    public static ServerType valueOf(char value){
        ServerType[] serverTypes = ServerType.values();
        for(ServerType st : serverTypes){
            if (st.getValue() == value){
                return st;
            }
        }
        return ServerUnknown;
    }

    public char getValue() {
        return value;
    }
}
