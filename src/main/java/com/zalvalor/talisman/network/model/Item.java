/*
 * Models one entry of a tree of items. An Item may own an Items group, which holds further Item
 * objects, so Page can walk the tree down to a group with a given id. Id, label, image id and
 * child group are fixed at construction. Everything else, such as frames, spacing, filters,
 * buttons and flags, is set afterwards and stays null or false until then. The nested Spacing and
 * Frame each carry a pair of ints and the attribute names for them.
 */
package com.zalvalor.talisman.network.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class Item implements Serializable {
    public static final String ITEM_TAG = "item";
    public static final String LABEL_TAG = "label";
    public static final String ID_TAG = "id";
    public static final String TYPE_TAG = "type";
    public static final String FRAME_TAG = "frame";
    public static final String PIXEL_FRAME_TAG = "pixelframe";
    public static final String HEADER_LABEL_TAG = "headerLabel";
    public static final String FILTERS_TAG = "filters";
    public static final String SELECTED_TAG = "selected";
    public static final String AUTOMATED_TESTING_NAME_TAG = "automated_testing_name";
    public static final String READONLY_ATTRIBUTE = "readonly";
    public static final String SPACING_TAG = "spacing";
    public static final String VALUE_TAG = "value";
    public static final String IMAGEID_TAG = "imageid";
    public static final String BUTTONS_TAG = "buttons";
    public static final String ITEMS_TAG = "items";
    private final int id;
    private final String label;
    private final int imageId;
    /**
     * Null for a leaf. Page's recursive search skips a null group.
     */
    private final Items items;

    /**
     * Null until setButtons is called; unlike Page, no empty Buttons is created here.
     */
    private Buttons buttons;
    private Type type;
    /**
     * Held as text whatever the type, so a DECIMAL or INTEGER item still stores a String.
     */
    private String value;
    private Frame frame;
    private Frame pixelFrame;
    private String headerLabel;
    /**
     * Null until setFilters is called.
     */
    private List<String> filters;
    private boolean selected;
    /**
     * Set separately from type, so it can be true for an item whose Type is not READONLY, and
     * false for one whose Type is.
     */
    private boolean readonly;
    private String automatedTestingName;
    private Spacing spacing;

    public Item(int id, String label, int imageId, Items items, String type) {
        this.id = id;
        this.label = label;
        this.imageId = imageId;
        this.items = items;
        // A null name leaves type null. Other names are upper-cased with Locale.ENGLISH, so
        // "list_autoclose" gives LIST_AUTOCLOSE. A name not in Type makes valueOf throw
        // IllegalArgumentException.
        if(type!=null){
            this.type = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
        }
    }

    public Spacing getSpacing() {
        return spacing;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getImageId() {
        return imageId;
    }

    public Items getItems() {
        return items;
    }

    public Type getType() {
        return type;
    }

    public Buttons getButtons() {
        return buttons;
    }

    public void setButtons(Buttons buttons) {
        this.buttons = buttons;
    }

    public String getValue() {
        return value;
    }

    public Frame getPixelFrame() {
        return pixelFrame;
    }

    public Frame getFrame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        this.frame = frame;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSpacing(Spacing spacing) {
        this.spacing = spacing;
    }

    public void setPixelFrame(Frame pixelFrame) {
        this.pixelFrame = pixelFrame;
    }

    public void setHeaderLabel(String headerLabel) {
        this.headerLabel = headerLabel;
    }

    public String getHeaderLabel() {
        return headerLabel;
    }

    /**
     * True if either frame or pixelFrame is non-null. Both start null, so an item reports no frame
     * until one setter is called.
     */
    public boolean hasFrame() {
        return ((this.frame != null) || (this.pixelFrame != null));
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * Returns the text "selected=true" or "selected=false" rather than a bare boolean.
     */
    public String getSelectedValue() {
        return this.isSelected() ? "selected=true" : "selected=false";
    }

    public void setAutomatedTestingName(String automatedTestingName) {
        this.automatedTestingName = automatedTestingName;
    }

    public String getAutomatedTestingName() {
        return automatedTestingName;
    }

    /**
     * Compared with Button.Type, this adds INTEGER, UNSIGNED_INTEGER, LIST_AUTOCLOSE, LIST and
     * READONLY, and lacks AUTOCLOSE. So "autoclose" parses for a Button but throws here, and
     * "list" parses here but throws for a Button.
     */
    public enum Type{
        SEPARATOR,
        TEXT,
        DECIMAL,
        UNSIGNED_DECIMAL,
        INTEGER,
        UNSIGNED_INTEGER,
        TOGGLE,
        RADIO_BUTTON,
        VIEW,
        MULTIPLE,
        PROGRESS,
        MULTIPLE_AUTOCLOSE,
        LIST_AUTOCLOSE,
        LIST,
        READONLY
    }

    /**
     * Top and bottom spacing as ints, fixed at construction. No unit is set here.
     */
    public static class Spacing implements Serializable {

        public static final String TOP_ATTRIBUTE = "top";
        public static final String BOTTOM_ATTRIBUTE = "bottom";

        private final int top;
        private final int bottom;

        public Spacing(int top, int bottom){
            this.top = top;
            this.bottom = bottom;
        }

        public int getBottom() {
            return bottom;
        }

        public int getTop() {
            return top;
        }
    }

    /**
     * Width and height as ints, fixed at construction. The same class serves for both frame and
     * pixelFrame of an Item.
     */
    public static class Frame implements Serializable {

        public static final String WIDTH_ATTRIBUTE =  "width";
        public static final String HEIGHT_ATTRIBUTE = "height";

        private final int width;
        private final int height;

        public Frame(int width, int height){
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

    }
}
