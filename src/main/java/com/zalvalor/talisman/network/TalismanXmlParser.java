/*
 * Turns XML documents from the talisman server into model objects with an Android pull parser, one
 * public entry point per document kind. Each entry point builds a parser positioned on the root
 * start tag and hands it to a recursive-descent reader that checks the expected root name, then
 * walks child events. Every reader is entered on its element's START_TAG and returns with the
 * parser on that element's END_TAG, so the caller's next() moves on to the following sibling.
 * Unknown children are passed over by skip. Missing children leave defaults such as -1, null or
 * empty lists, and element text becomes numbers through readInt and readFloat.
 */
package com.zalvalor.talisman.network;

import android.util.Xml;

import com.zalvalor.talisman.network.model.Button;
import com.zalvalor.talisman.network.model.Buttons;
import com.zalvalor.talisman.network.model.Item;
import com.zalvalor.talisman.network.model.Item.Frame;
import com.zalvalor.talisman.network.model.Item.Spacing;
import com.zalvalor.talisman.network.model.Items;
import com.zalvalor.talisman.network.model.Mode;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.network.model.Page.Group;
import com.zalvalor.talisman.network.model.RegionFormat;
import com.zalvalor.talisman.network.model.ServerData;
import com.zalvalor.talisman.network.model.ServerData.Ping;
import com.zalvalor.talisman.network.model.ServerInfo;
import com.zalvalor.talisman.network.model.StatusBar;
import com.zalvalor.talisman.network.model.Text;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class used to parse Xmls sent from different servers.
 */
public class TalismanXmlParser {
    /**
     * Compared with equals, so only the exact lowercase text true counts: a selected or
     * adjust_height_to_items element holding True or yes gives false, unlike the lenient readonly
     * attribute check.
     */
    public static final String TRUE = "true";
    // We don't use namespaces
    private static final String namespace = null;

    /**
     * Parses xml sent by talisman server containing page setup
     *
     * @param reader received xml
     * @return list of {@link Page}
     * @throws IOException
     * @throws XmlPullParserException in case of parser error
     */
    public static List<Page> parsePages(final Reader reader) throws IOException, XmlPullParserException {
        // setupParser has to run first because it leaves the parser on the root start tag, which
        // each read method then checks with require.
        final XmlPullParser parser = setupParser(reader);
        return readPages(parser);
    }

    /**
     * Parses xml sent by talisman server containing server init data.
     *
     * @param reader received xml
     * @return instance of {@link ServerData}
     * @throws XmlPullParserException in case of parser error
     * @throws IOException
     */
    public static ServerData parseServerData(final Reader reader) throws XmlPullParserException, IOException {
        final XmlPullParser parser = setupParser(reader);
        return readServerInit(parser);
    }

    /**
     * Parses xml sent by talisman server containing region format data.
     *
     * @param reader received xml
     * @return instance of {@link RegionFormat}
     * @throws IOException
     * @throws XmlPullParserException in case of parser error
     */
    public static RegionFormat parseRegionFormat(final Reader reader) throws IOException, XmlPullParserException {
        final XmlPullParser parser = setupParser(reader);
        return readRegion(parser);
    }

    /**
     * Parses xml sent by talisman server containing data of screen to show as a text
     *
     * @param reader received xml
     * @return instance of {@link Text}
     * @throws IOException
     * @throws XmlPullParserException in case of parser error
     */
    public static Text parseText(final Reader reader) throws IOException, XmlPullParserException {
        final XmlPullParser parser = setupParser(reader);
        return readTextEntity(parser);
    }

    /**
     * Parses xml sent by talisman server containing server info data
     *
     * @param reader received xml
     * @return instance of {@link ServerInfo} if succeded
     * @throws IOException
     * @throws XmlPullParserException in case of parser error
     */
    public static ServerInfo parseServerInfo(final Reader reader) throws IOException, XmlPullParserException {
        final XmlPullParser parser = setupParser(reader);
        return readServerInfo(parser);
    }

    /**
     * Parses xml sent by talisman server containing info for the status bar
     *
     * @param reader received xml
     * @return instance of {@link StatusBar}
     * @throws IOException
     * @throws XmlPullParserException in case of parser error
     */
    public static StatusBar parseStatusBar(final Reader reader) throws IOException, XmlPullParserException {
        final XmlPullParser parser = setupParser(reader);
        return readStatusBar(parser);
    }

    private static StatusBar readStatusBar(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // The root must be named text, the same name readTextEntity requires, so only the child
        // names tt, lt, ct and rt set this document apart. The null namespace makes require and
        // getAttributeValue match on local name alone.
        parser.require(XmlPullParser.START_TAG, namespace, "text");
        String tt = null, lt = null, ct = null, rt = null;
        // The loop ends at the first END_TAG reached here, which is </text> itself, because
        // readString or skip consumes each child up to its own end tag. Whitespace text between
        // children fails the START_TAG check and is ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("tt")) {
                tt = readString("tt", parser);
            } else if (name.equals("lt")) {
                lt = readString("lt", parser);
            } else if (name.equals("ct")) {
                ct = readString("ct", parser);
            } else if (name.equals("rt")) {
                rt = readString("rt", parser);
            } else {
                skip(parser);
            }
        }
        // Any of the four values is null when its child is missing, and a repeated child
        // overwrites the earlier value.
        return new StatusBar(tt, lt, ct, rt);
    }

    private static ServerInfo readServerInfo(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "serverinfo");
        String server = null, extra1 = null, extra2 = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("server")) {
                server = readString("server", parser);
            } else if (name.equals("extra1")) {
                extra1 = readString("extra1", parser);
            } else if (name.equals("extra2")) {
                extra2 = readString("extra2", parser);
            } else {
                skip(parser);
            }
        }
        // Each of the three strings stays null when its child element is absent.
        return new ServerInfo(server, extra1, extra2);
    }

    private static Text readTextEntity(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "text");
        String t = null, tc = null, bc = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("t")) {
                // Replaces each two-character backslash-n sequence with the platform line
                // separator, so Line1\nLine2 in the XML becomes two lines. An empty <t/> gives an
                // empty string, which passes through unchanged. tc and bc are kept exactly as
                // read.
                t = readString("t", parser).replace("\\n", System.getProperty("line.separator"));
            } else if (name.equals("tc")) {
                tc = readString("tc", parser);
            } else if (name.equals("bc")) {
                bc = readString("bc", parser);
            } else {
                skip(parser);
            }
        }
        return new Text(t, tc, bc);
    }

    private static RegionFormat readRegion(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "regionformat");
        String ds = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("decimalseparator")) {
                // An empty decimalseparator element gives an empty string, while a missing one
                // leaves ds null.
                ds = readString("decimalseparator", parser);
            } else {
                skip(parser);
            }
        }
        return new RegionFormat(ds);
    }

    private static List<Page> readPages(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "pages");
        final List<Page> pages = new ArrayList<>();
        // Unlike the other readers, this loop runs to END_DOCUMENT instead of stopping at an
        // END_TAG, so the closing pages tag does not end it and reading stops only when the input
        // runs out.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("page")) {
                // readPage returns on </page>, so the next iteration continues with the following
                // sibling.
                pages.add(readPage(parser));
            } else {
                skip(parser);
            }
        }
        return pages;
    }

    private static Page readPage(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "page");
        // These defaults apply when a child is missing: ids of -1, null strings, home false, an
        // empty item list with id -1, empty button bars, no modes, opacity 1 and no groups or
        // filters.
        int id = -1, imageId = -1;
        String type = null, title = null, automatedTestingName = null;
        boolean home = false;
        Items items = new Items(-1, new ArrayList<Item>());
        Buttons buttons = new Buttons();
        Buttons toolbar = new Buttons();
        List<Mode> modes = new ArrayList<>();

        // Attributes can be read only while the parser sits on the page START_TAG, so this has to
        // happen before the first next() below. The value is null when the attribute is absent.
        final String backgroundColor = parser.getAttributeValue(namespace, "backgroundColor");

        float opacity = 1;
        List<Page.Group> groups = new ArrayList<>();
        List<String> filter = new ArrayList<>();
        boolean adjustHeightToItems = false;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("type")) {
                type = readString(name, parser);
            } else if (name.equals("title")) {
                title = readString(name, parser);
            } else if (name.equals("home")) {
                // home is a flag: its presence alone sets true, and any content inside it is
                // skipped.
                skip(parser);
                home = true;
            } else if (name.equals("automated_testing_name")) {
                automatedTestingName = readString(name, parser);
            } else if (name.equals("imageid")) {
                imageId = readInt(name, parser);
            } else if (name.equals("items")) {
                items = readItems(parser);
            } else if (name.equals("buttons")) {
                buttons = readButtons(name, parser);
            } else if (name.equals("toolbar")) {
                toolbar = readButtons(name, parser);
            } else if (name.equals("modes")) {
                modes = readModes(name, parser);
            } else if (name.equals("opacity")) {
                opacity = readFloat(name, parser);
            } else if (name.equals("group")) {
                // Every group child is added to the list, while the other fields keep only the
                // last value seen.
                groups.add(readGroup(name, parser));
            } else if (name.equals("adjust_height_to_items")) {
                adjustHeightToItems = TRUE.equals(readString(name, parser));
            } else if (name.equals("filter_order")) {
                // Splits on semicolons, so name;date gives [name, date]. String.split drops
                // trailing empty parts, and an empty element gives a one-element list holding an
                // empty string. The list built by Arrays.asList is fixed-size.
                filter = Arrays.asList(readString(name, parser).split(";"));
            } else {
                skip(parser);
            }
        }

        // The constructor takes the core fields, and the remaining values are applied through
        // setters before the page is returned.
        final Page page = new Page(id, type, title, automatedTestingName, imageId, items, home);
        page.setButtons(buttons);
        page.setToolBarButtons(toolbar);
        page.setModes(modes);
        page.setBackgroundColor(backgroundColor);
        page.setOpacity(opacity);
        page.setGroups(groups);
        page.setAdjustHeightToItems(adjustHeightToItems);
        page.setFilters(filter);
        return page;
    }

    private static Group readGroup(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // The only caller passes group, so require checks for that element.
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        int id = -1;
        String label = null;
        List<Page.Group.Parameter> parameters = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else if (name.equals("parameters")) {
                // A later parameters child replaces the list from an earlier one instead of adding
                // to it.
                parameters = readParameters(name, parser);
            } else {
                skip(parser);
            }
        }
        return new Group(id, label, parameters);
    }

    private static List<Group.Parameter> readParameters(final String tagName, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        final List<Group.Parameter> paramList = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("parameter")) {
                paramList.add(readParameter(name, parser));
            } else {
                skip(parser);
            }
        }
        return paramList;
    }

    private static Group.Parameter readParameter(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        int id = -1, imageId = -1;
        String label = null, type = null, value = null;
        List<Group.Parameter.Option> options = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("imageid")) {
                imageId = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else if (name.equals("type")) {
                type = readString(name, parser);
            } else if (name.equals("value")) {
                value = readString(name, parser);
            } else if (name.equals("options")) {
                options = readOptions(name, parser);
            } else {
                skip(parser);
            }
        }
        // A missing options child leaves an empty list rather than null.
        return new Group.Parameter(id, imageId, label, type, value, options);
    }

    private static List<Group.Parameter.Option> readOptions(final String tagName, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        final List<Group.Parameter.Option> optionList = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("option")) {
                optionList.add(readOption(name, parser));
            } else {
                skip(parser);
            }
        }
        return optionList;
    }

    private static Group.Parameter.Option readOption(final String tagName, final XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        int id = -1;
        String label = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else {
                skip(parser);
            }
        }
        return new Group.Parameter.Option(id, label);
    }

    private static float readFloat(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Float.valueOf on the element text, so <opacity>0.5</opacity> gives 0.5. An empty element
        // yields an empty string, which throws NumberFormatException; that is not an
        // XmlPullParserException.
        return Float.valueOf(readString(tagName, parser));
    }

    private static List<Mode> readModes(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        final List<Mode> modeList = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("mode")) {
                // readMode returns on </mode>, keeping this loop on the modes element's own
                // children.
                modeList.add(readMode(parser));
            } else {
                skip(parser);
            }
        }
        return modeList;
    }

    private static Mode readMode(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mode");
        int imageId = -1, actionPageId = -1;
        String label = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("imageid")) {
                imageId = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else if (name.equals("action")) {
                // action is not a plain value: readPageIdTarget looks inside it for a showpage
                // child and returns that number, or -1 if none appears.
                actionPageId = readPageIdTarget(parser);
            } else {
                skip(parser);
            }
        }
        return new Mode(imageId, label, actionPageId);
    }

    private static int readPageIdTarget(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "action");
        int pageId = -1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("showpage")) {
                // If several showpage children appear, the last one wins.
                pageId = readInt(name, parser);
            } else {
                skip(parser);
            }
        }
        return pageId;
    }

    private static Buttons readButtons(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        final List<Button> buttonList = new ArrayList<>();

        // Read before the first next(), because attributes are gone once the parser leaves the
        // start tag.
        final String widthAttribute = parser.getAttributeValue(namespace, "width");
        // A missing width means 1, while width="0.5" gives 0.5. A non-numeric value throws
        // NumberFormatException.
        double width = widthAttribute == null? 1 : Double.valueOf(widthAttribute);
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("button")) {
                buttonList.add(readButton(parser));
            } else {
                skip(parser);
            }
        }
        return new Buttons(buttonList,width);
    }

    private static Button readButton(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "button");
        int id = -1, imageId = -1;
        Item item = null;
        String label = null, automatedTestingName = null, type = null;

        // The attribute is taken while still on the button start tag and is null when absent.
        final String backgroundColor = parser.getAttributeValue(namespace, "backgroundColor");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("imageid")) {
                imageId = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else if (name.equals("automated_testing_name")) {
                automatedTestingName = readString(name, parser);
            } else if (name.equals("type")) {
                type = readString(name, parser);
            } else if (name.equals("item")) {
                // A button can carry one item parsed by the full readItem, and items can hold
                // buttons and nested items, so the structure can nest to any depth.
                item = readItem(parser);
            } else {
                skip(parser);
            }
        }
        final Button b = new Button(id, imageId, label, automatedTestingName, backgroundColor);
        b.setType(type);
        b.setItem(item);
        return b;
    }

    private static Items readItems(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "items");
        final List<Item> itemList = new ArrayList<>();
        int id = -1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                // A later id child overwrites an earlier one, and the item list keeps document
                // order.
                id = readInt("id", parser);
            } else if (name.equals("item")) {
                itemList.add(readItem(parser));
            } else {
                skip(parser);
            }
        }
        return new Items(id, itemList);
    }

    private static Item readItem(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "item");
        int id = -1, imageId = -1;
        String label = null, type = null, value = null, automatedTestingName = null;
        Items items = null;
        Buttons buttons = new Buttons();
        Spacing spacing = null;
        Frame pixelFrame = null, frame = null;
        String headerLabel = null;
        List<String> filters = new ArrayList<>();
        boolean selected = false, readonly = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("id")) {
                id = readInt(name, parser);
            } else if (name.equals("label")) {
                label = readString(name, parser);
            } else if (name.equals("type")) {
                // The readonly attribute sits on the type element and must be read before
                // readString moves the parser past that start tag. If no type element appears,
                // readonly stays false.
                readonly = readReadonlyAttribute(parser);
                type = readString(name, parser);
            } else if (name.equals("imageid")) {
                imageId = readInt(name, parser);
            } else if (name.equals("items")) {
                // Nested items recurse into readItems. Here the default is null, not the empty
                // Items that readPage starts with.
                items = readItems(parser);
            } else if (name.equals("buttons")) {
                buttons = readButtons(name, parser);
            } else if (name.equals("value")) {
                value = readString(name, parser);
            } else if (name.equals("spacing")) {
                spacing = readSpacing(name, parser);
            } else if (name.equals("pixelframe")) {
                pixelFrame = readFrame(name, parser);
            } else if (name.equals("frame")) {
                frame = readFrame(name, parser);
            } else if (name.equals("headerLabel")) {
                headerLabel = readString(name, parser);
            } else if (name.equals("filters")) {
                // Same semicolon split as filter_order in readPage, so a;b gives [a, b] and an
                // empty element gives a single empty string.
                filters = Arrays.asList(readString(name, parser).split(";"));
            } else if (name.equals("selected")) {
                selected = TRUE.equals(readString(name, parser));
            } else if (name.equals("automated_testing_name")) {
                automatedTestingName = readString(name, parser);
            } else {
                skip(parser);
            }
        }

        // The constructor takes the core fields, and the rest are set afterwards, each keeping its
        // default when its child was absent.
        final Item item = new Item(id, label, imageId, items, type);
        item.setButtons(buttons);
        item.setValue(value);
        item.setSpacing(spacing);
        item.setPixelFrame(pixelFrame);
        item.setFrame(frame);
        item.setHeaderLabel(headerLabel);
        item.setFilters(filters);
        item.setSelected(selected);
        item.setReadonly(readonly);
        item.setAutomatedTestingName(automatedTestingName);
        return item;
    }

    private static Frame readFrame(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);

        int width = 0;
        int height = 0;

        // Both callers pass pixelframe or frame, so this branch runs for them. A missing attribute
        // leaves 0, so width="320" alone gives a frame of 320 by 0. A non-numeric value throws
        // NumberFormatException.
        if ((tagName.equals("pixelframe")) || (tagName.equals("frame"))) {
            final String sWidth = parser.getAttributeValue(namespace, "width");
            final String sHeight = parser.getAttributeValue(namespace, "height");
            if (sWidth != null) {
                width = Integer.parseInt(sWidth);
            }
            if (sHeight != null) {
                height = Integer.parseInt(sHeight);
            }

        }

        // A single next() moves one event forward. For an empty element such as <frame width="1"
        // height="2"/>, that event is its END_TAG, which matches the end-tag position the calling
        // loop expects.
        parser.next();
        return new Frame(width, height);
    }

    private static Spacing readSpacing(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);

        int top = 0;
        int bottom = 0;

        // readItem passes spacing, so both attributes are checked. Each missing one leaves 0, so
        // top="8" alone gives spacing 8 and 0.
        if (tagName.equals("spacing")) {
            final String sTop = parser.getAttributeValue(namespace, "top");
            final String sBottom = parser.getAttributeValue(namespace, "bottom");
            if (sTop != null) {
                top = Integer.parseInt(sTop);
            }
            if (sBottom != null) {
                bottom = Integer.parseInt(sBottom);
            }

        }

        // As in readFrame, one next() reaches the END_TAG of an empty spacing element.
        parser.next();
        return new Spacing(top, bottom);
    }

    private static boolean readReadonlyAttribute(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        final String readonly = parser.getAttributeValue(namespace, "readonly");

        if (readonly != null) {
            // BooleanUtils.toBoolean treats true, yes and on as true in any letter case. Any other
            // text, including an empty string, gives false.
            return BooleanUtils.toBoolean(readonly);
        }

        return false;
    }

    // WORKERS METHODS

    /**
     * Creates a {@link XmlPullParser} from {@link Reader}
     *
     * @param input
     * @return {@link XmlPullParser} created from reader
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static XmlPullParser setupParser(final Reader input) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, prefixed names reach getName unchanged, and the null
        // namespace matches any tag.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(input);
        // Ignore first tag from the xml
        parser.nextTag();
        return parser;
    }

    private static ServerData readServerInit(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "serverinit");
        String server = null, username = null, extra1 = null, extra2 = null;
        // language and type stay -1 when their children are missing, and ping stays null without a
        // ping element.
        int language = -1, type = -1;
        Ping ping = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("server")) {
                server = readString("server", parser);
            } else if (name.equals("extra1")) {
                extra1 = readString("extra1", parser);
            } else if (name.equals("extra2")) {
                extra2 = readString("extra2", parser);
            } else if (name.equals("username")) {
                username = readString("username", parser);
            } else if (name.equals("type")) {
                type = readInt("type", parser);
            } else if (name.equals("language")) {
                language = readInt("language", parser);
            } else if (name.equals("ping")) {
                // readPing returns on </ping>, so the loop resumes with the next sibling of
                // serverinit.
                ping = readPing(parser);
            } else {
                skip(parser);
            }
        }
        return new ServerData(server, username, extra1, extra2, language, type, ping);
    }

    private static Ping readPing(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "ping");
        int interval = -1, count = -1;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (name.equals("interval")) {
                interval = readInt("interval", parser);
            } else if (name.equals("count")) {
                count = readInt("count", parser);
            } else {
                skip(parser);
            }
        }
        // Confirms the loop stopped on </ping> and throws XmlPullParserException for any other end
        // tag.
        parser.require(XmlPullParser.END_TAG, namespace, "ping");
        return new Ping(interval, count);
    }

    private static int readInt(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // Integer.valueOf on the element text, so <id>42</id> gives 42. Surrounding whitespace or
        // an empty element throws NumberFormatException, because no trimming is done.
        return Integer.valueOf(readString(tagName, parser));
    }

    /**
     * Parses the contents of an entity.
     *
     * @param parser
     * @return value of xml element
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static String readString(final String tagName, final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        final String result = readText(parser);
        // This check fails when the element held child elements, because readText then stops on a
        // start tag or an inner tag instead of this END_TAG.
        parser.require(XmlPullParser.END_TAG, namespace, tagName);
        return result;
    }

    /**
     * Returns the text of the element.
     *
     * @param parser
     * @return
     * @throws IOException
     * @throws XmlPullParserException
     */
    private static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For <a>x</a>, next() yields TEXT x and nextTag moves to </a>. For <a></a> or <a/>,
        // next() already lands on END_TAG and an empty string is returned. Either way, the parser
        // ends on the end tag that readString checks.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skips through the XML stream for the matching end tag of the current
     * start tag.
     *
     * @param parser
     * @throws XmlPullParserException
     * @throws IOException
     */
    private static void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting until the matching end tag. Entered on <a> in <a><b/></a>, depth goes
        // from 1 to 2 at <b>, 1 at </b> and 0 at </a>. The method stops on that END_TAG rather
        // than after it, which the callers' loops rely on, and text events leave depth unchanged.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
