/*
 * Maps integer ids to saved-page constants; valueOf returns Unkown for any id without a match,
 * including -1.
 */
package com.zalvalor.talisman.network.thread;

public enum SavedPage {
    SavedPageNone(0), SavedModePage(1), SavedNavigationPage(2), Unkown(-1);

    private final int id;

    SavedPage(int id) {
        this.id = id;
    }

    public static SavedPage valueOf(int id) {
        for (SavedPage saved : values()) {
            if (saved.id == id) {
                return saved;
            }
        }
        return Unkown;
    }
}
