/*
 * Models one page: its id, type, title, tree of items, toolbar and button sets, modes, groups of
 * parameters and display attributes. The constructor fixes the items tree and parses the type
 * name. Most other fields are set through setters and keep their defaults until then.
 * getItemListWithId walks the tree of Items and Item recursively to collect the children of one
 * group. The nested Group, Parameter and Option form a three-level layout: a page holds groups, a
 * group holds parameters, and a parameter may list options.
 */
package com.zalvalor.talisman.network.model;

import android.content.Context;
import android.graphics.Color;
import android.text.Selection;

import com.zalvalor.talisman.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Page implements Serializable {
    public static final String PAGE_TAG = "page";
    public static final String TOOLBAR_TAG = "toolbar";
    public static final String BUTTONS_TAG = "buttons";
    public static final String MODES_TAG = "modes";
    public static final String TITLE_TAG = "title";
    public static final String TYPE_TAG = "type";
    public static final String GROUP_TAG = "group";
    public static final String ID_TAG = "id";
    public static final String IMAGE_ID_TAG = "imageid";
    public static final String AUTO_TESTING_TAG = "automated_testing_name";
    public static final String PAGES_TAG = "pages";
    public static final String HOME_TAG = "home";
    public static final String BACKGROUND_COLOR_ATTRIBUTE = "backgroundColor";
    public static final String OPACITY_TAG = "opacity";
    public static final String ADJUST_HEIGHT_TAG = "adjust_height_to_items";
    public static final String FILTER_ORDER_TAG = "filter_order";
    public static final String ITEMS_TAG = "items";
    /**
     * Means no id. The two factory methods use it as both the page id and the image id.
     */
    public static final int PAGE_ID_NONE = -1;
    /**
     * The only final field. It can be null, as in the factory pages, and the tree search handles
     * that case.
     */
    private final Items items;

    private int id;
    private String title;
    private int imageId;
    private Type type;
    private List<Group> groups;
    private String automationElementName;
    /**
     * Both start as an empty Buttons of width 1 rather than null, so their getters return a usable
     * list before any setter runs.
     */
    private Buttons toolBarButtons = new Buttons();
    private Buttons buttons = new Buttons();
    private String backgroundColor;
    /**
     * Null until setModes is called.
     */
    private List<Mode> modes;
    /**
     * 0.0f until setOpacity is called.
     */
    private float opacity;
    private boolean adjustHeightToItems;
    private boolean isAdjustHeightToItems;
    /**
     * Null until setFilters is called.
     */
    private List<String> filters;
    private boolean isHome;
    private Setting setting;

    private Selection selection;
    private Map nodeIDForRowArray;
    private Map nodes;
    private List rows;
    private int currentNodeId;


    public Page(int id, String type, String title, String automationElementName, int imageId, Items items, boolean isHome) {
        this.id = id;
        this.items = items;
        // There is no null check here, unlike in Item and Button. A null type throws
        // NullPointerException and an unknown name throws IllegalArgumentException. For example,
        // "project" becomes PROJECT.
        this.type = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
        this.title = title;
        this.automationElementName = automationElementName;
        this.imageId = imageId;
        this.isHome = isHome;
        // Starts as an empty, mutable list, so getGroups returns null only if setGroups is given
        // null.
        this.groups = new ArrayList<>();
    }

    /**
     * Builds a PROJECT page with no id, no image and no items. Its title is read from a string
     * resource through the context.
     */
    public static Page projectsPage(Context context) {
        return new Page(PAGE_ID_NONE, "project", context.getString(R.string.UIString_1), "", PAGE_ID_NONE, null, false);
    }

    /**
     * Same as projectsPage except that the title is empty instead of a resource string.
     */
    public static Page emptyPage(Context context) {
        return new Page(PAGE_ID_NONE, "project", "", "", PAGE_ID_NONE, null, false);
    }

    public Buttons getButtons() {
        return buttons;
    }

    public void setButtons(Buttons buttons) {
        this.buttons = buttons;
    }

    public List<Mode> getModes() {
        return modes;
    }

    public void setModes(List<Mode> modes) {
        this.modes = modes;
    }

    public void setAutomationElementName(String value) {
        this.automationElementName = value;
    }

    public boolean getIsHome() {
        return isHome;
    }

    public void setIsHome(boolean home) {
        isHome = home;
    }

    public int getId() {
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    /**
     * Returns a new list on each call. It is empty when no group matches or the page has no items.
     */
    public List<Item> getItemListWithId(int id) {
        List<Item> items = new ArrayList<>();
        recursiveFindItemsListWithId(id, this.items, items);
        return items;
    }

    /**
     * Depth-first search. When a group's id matches, it adds all of that group's children and does
     * not descend into them. Otherwise it recurses into each child's own group. Matches in
     * separate branches all append, in tree order. For example, root id 0 with children A, whose
     * group 5 holds X and Y, and B, whose group 5 holds Z, gives X, Y, Z for id 5. A matching
     * group must have a non-null child list, because addAll throws on null.
     */
    private void recursiveFindItemsListWithId(int id, Items items, List<Item> foundItems) {

        if(items != null) {
            if (items.getId() == id) {
                foundItems.addAll(items.getChildren());
            } else {
                List<Item> children = items.getChildren();
                if (children != null) {
                    for (Item child : children) {
                        recursiveFindItemsListWithId(id, child.getItems(), foundItems);
                    }
                }
            }
        }
    }

    public Buttons getToolBarButtons() {
        return toolBarButtons;
    }

    public void setToolBarButtons(Buttons value) {
        toolBarButtons = value;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float value) {
        opacity = value;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public boolean isAdjustHeightToItems() {
        return adjustHeightToItems;
    }

    public void setAdjustHeightToItems(boolean value) {
        adjustHeightToItems = value;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void setFilters(List<String> filters) {
        this.filters = filters;
    }

    public String getTitle() { return title; }

    public void setTitle(String value) { title = value; }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Items getItems() {
        return items;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String value) {
        backgroundColor= value;
    }

    /**
     * Same conversion as Button: #RRGGBBAA is rotated to 0xAARRGGBB. A null backgroundColor, the
     * value until setBackgroundColor is called, makes parseColor throw.
     */
    public int getARGBBackGroundColor(){
        int color = Color.parseColor(backgroundColor);

        return Integer.rotateRight(color, 8);
    }

    public String getUiAutomationElementName() { return automationElementName; }


    /**
     * The constructor and setType use these names. A name from the stream must match one of them
     * after upper-casing.
     */
    public enum Type {
        NAVIGATION,
        SELECTION,
        RENDER,
        DIALOG,
        BUTTON,
        SETTINGS,
        DIALOG_OVERLAY,
        POPOVER,
        BARCODE,
        PROJECT
    }
    /**
     * A labelled group of parameters under an id. Its fields are final and package-private, and
     * the parameter list is stored as given.
     */
    public static class Group implements Serializable {
        public static final String ID_TAG = "id";
        public static final String LABEL_TAG = "label";
        public static final String PARAMETERS_TAG = "parameters";

        final int id;
        final String label;
        final List<Parameter> parameters;

        public Group(int id, String label, List<Parameter> parameters) {
            this.id = id;
            this.label = label;
            this.parameters = parameters;
        }

        public String getLabel() {
            return label;
        }
        public List<Parameter> getParameters() {
            return parameters;
        }
        public int getId() {
            return id;
        }

        /**
         * One setting inside a group. It has a type, an optional image, a text value and an
         * optional list of options.
         */
        public static class Parameter implements Serializable {
            public static final String PARAMETER_TAG = "parameter";
            public static final String ID_TAG = "id";
            public static final String IMAGEID_TAG = "imageid";
            public static final String LABEL_TAG = "label";
            public static final String TYPE_TAG = "type";
            public static final String VALUE_TAG = "value";
            public static final String OPTIONS_TAG = "options";

            public enum Type {
                MULTIPLE,
                READONLY,
                TOGGLE,
                DECIMAL,
                UNSIGNED_DECIMAL,
                INTEGER,
                UNSIGNED_INTEGER;
            }

            final int id;
            final int imageId;
            final String label;
            final Type type;
            final List<Option> options;

            /**
             * The only mutable field, changed through setValue. It is held as text whatever the
             * type.
             */
            String value;

            public Parameter(int id, int imageId, String label, String type, String value, List<Option> options) {
                this.id = id;
                this.imageId = imageId;
                this.label = label;
                // Upper-cases with Locale.ENGLISH, so "unsigned_integer" gives UNSIGNED_INTEGER. A
                // null type throws NullPointerException and an unknown name throws
                // IllegalArgumentException.
                this.type = Type.valueOf(type.toUpperCase(Locale.ENGLISH));
                this.value = value;
                this.options = options;
            }

            public Type getType() {
                return type;
            }

            public String getLabel() {
                return label;
            }
            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public List<Option> getOptions() {
                return options;
            }
            public int getImageId() {
                return imageId;
            }
            public int getId() {
                return id;
            }

            /**
             * One choice a parameter may offer, given by an id and a label, both final.
             */
            public static class Option implements Serializable {
                public static final String OPTION_TAG = "option";
                public static final String ID_TAG = "id";
                public static final String LABEL_TAG = "label";

                final int id;
                final String label;

                public Option(int id, String label) {
                    this.id = id;
                    this.label = label;
                }

                public String getLabel() { return label; }

                public int getId() { return id; }
            }
        }
    }
}
