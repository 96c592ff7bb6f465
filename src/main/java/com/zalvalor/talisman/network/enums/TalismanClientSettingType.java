/*
 * Names the client setting codes. The first four are single bits, 0x01, 0x02, 0x04 and 0x08, and
 * allSettings is their union, 0x0F.
 */
package com.zalvalor.talisman.network.enums;

public enum TalismanClientSettingType {
    serverDisplaySetting(0x01),
    soundSourceSetting(0x02),
    lockScreenSetting(0x04),
    highDefinitionSetting(0x08),
    allSettings(0x0F),
    unknown(-1);

    private final char value;

    TalismanClientSettingType(int value) {
        this.value = (char) value;
    }

    /**
     * Matches whole values only, so a combined mask such as 0x03 finds no constant and returns
     * unknown. Only 0x0F, the full mask, has a constant of its own.
     */
    public static TalismanClientSettingType valueOf(char value){
        TalismanClientSettingType[] clientSettingTypes = TalismanClientSettingType.values();
        for(TalismanClientSettingType cst : clientSettingTypes){
            if (cst.getValue() == value){
                return cst;
            }
        }
        return unknown;
    }

    public char getValue() {
        return value;
    }
}
