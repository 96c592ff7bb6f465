/*
 * Describes one button: its id, image id, label, testing name and background colour, plus an
 * optional Item and Type. The tag and attribute constants give the key names for these values. Id,
 * testing name and colour are fixed at construction. Label, image id, item and type can be changed
 * later by setters.
 */
package com.zalvalor.talisman.network.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.Locale;

public class Button implements Serializable {

    public static final String BUTTON_TAG = "button";
    public static final String LABEL_TAG = "label";
    public static final String ID_TAG = "id";
    public static final String IMAGE_ID_TAG = "imageid";
    public static final String AUTOMATED_TESTING_NAME_TAG = "automated_testing_name";
    public static final String TYPE_TAG = "type";
    public static final String BACKGROUND_COLOR_ATTRIBUTE = "backgroundColor";
    public static final String ITEM_TAG = "item";


    private final int id;
    private int imageId;
    private String label;
    private final String automatedTestingName;
    /**
     * Null until setItem is called.
     */
    private Item item;
    /**
     * Null until setType gets a non-null name.
     */
    private Type type;
    /**
     * Kept as text. getARGBBackGroundColor parses it on each call.
     */
    private final String backgroundColor;

    public Button(int id, int imageId, String label, final String automatedTestingName, final String backgroundColor) {
        this.id = id;
        this.imageId = imageId;
        this.label = label;
        this.automatedTestingName = automatedTestingName;
        this.backgroundColor = backgroundColor;
    }

    public int getId() {
        return id;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Type getType() {
        return type;
    }

    /**
     * Upper-cases the name with Locale.ENGLISH so that the default locale's casing rules cannot
     * change the match. For example, "radio_button" gives RADIO_BUTTON. A null name leaves the
     * current type unchanged, and a name not in Type makes valueOf throw IllegalArgumentException.
     */
    public void setType(String type) {
        if(type != null){
            this.type = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAutomatedTestingName() {
        return automatedTestingName;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The colour comes as #RRGGBBAA, which Color.parseColor reads as 0xRRGGBBAA; rotating right by
     * 8 moves alpha to the high byte, giving Android's 0xAARRGGBB. For example #112233FF becomes
     * 0xFF112233. A null or malformed string makes parseColor throw.
     */
    public int getARGBBackGroundColor(){
        int color = Color.parseColor(backgroundColor);

        return Integer.rotateRight(color, 8);
    }

    /**
     * The kinds setType accepts after upper-casing. It lacks several names that Item.Type has,
     * such as INTEGER and LIST.
     */
    public enum Type{
        SEPARATOR,
        TEXT,
        DECIMAL,
        UNSIGNED_DECIMAL,
        TOGGLE,
        RADIO_BUTTON,
        VIEW,
        MULTIPLE,
        PROGRESS,
        MULTIPLE_AUTOCLOSE,
        AUTOCLOSE
    }
}
