/*
 * Holds the value types decoded from server data. Color, Origin, Dot and Line each wrap a byte
 * array in a big-endian ByteBuffer and read fixed-size fields, with Dot and Line cutting their
 * input into sub-arrays sized by the nested types' static byteSize methods. Alert and Setting read
 * fixed headers from a shared ByteBuffer, advancing it, and leave their strings to be added later
 * through addButton or setValue. The enums map wire integers to constants and return Unknown for
 * any value without a match.
 */
package com.zalvalor.talisman.network.thread;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings({"unused", "CheckStyle", "PMD"})
public interface Struct {

    // Media is the only nested type implementing this; the static byteSize methods of the other
    // classes are separate and not overrides.
    int byteSize();

    abstract class Media implements Struct {

        protected byte[] data;
        protected Integer dataSize;
        protected Integer id;

        public int byteSize() {
            // 2 * 32 / 8 = 8 bytes, two 4-byte ints; the length of data is not included.
            return 2 * Integer.SIZE / Byte.SIZE;
        }

    }

    class Image extends Media {

    }

    class Sound extends Media {

    }

    // RfbSetViewSizeEventMsg writes getValue as a single byte.
    enum Orientation {
        OrientationPortrait(0), OrientationPortraitUpsideDown(1),
        OrientationLandscapeLeft(2), OrientationLandscapeRight(3), Unknown(-1);

        private final int value;

        Orientation(int value) {
            this.value = value;
        }

        /**
         * Linear scan over values(). An unmatched input such as 7 returns Unknown, and so does -1,
         * which is Unknown's own value.
         */
        public static Orientation valueOf(int value) {
            for (Orientation orientation : values()) {
                if (orientation.value == value) {
                    return orientation;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return value;
        }
    }

    enum GestureState {
        GestureBegan(0), GestureChanged(1), GestureEnded(2), Unknown(-1);

        private final int value;

        GestureState(int value) {
            this.value = value;
        }

        /**
         * Any value other than 0, 1 or 2 returns Unknown.
         */
        public static GestureState valueOf(int value) {
            for (GestureState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return value;
        }
    }

    enum ColorBlendMode {
        ColorBlendModeNormal(0), ColorBlendModeDifference(1), Unknown(-1);
        private final int value;

        ColorBlendMode(int value) {
            this.value = value;
        }

        /**
         * There is no getValue here, so this enum is only decoded from wire values.
         */
        public static ColorBlendMode valueOf(int value) {
            for (ColorBlendMode blendMode : values()) {
                if (blendMode.value == value) {
                    return blendMode;
                }
            }
            return Unknown;
        }

    }

    // Decodes 6 bytes: red, green, blue and alpha as single bytes, then a 2-byte big-endian blend
    // mode.
    class Color {

        final ColorBlendMode blendMode;
        final byte red, green, blue, alpha;

        public Color(byte[] data) {

            final ByteBuffer buffer = ByteBuffer.wrap(data);
            this.red = buffer.get();
            this.green = buffer.get();
            this.blue = buffer.get();
            this.alpha = buffer.get();
            // The short widens to int for the lookup: 1 gives ColorBlendModeDifference, and 5
            // gives Unknown.
            blendMode = ColorBlendMode.valueOf(buffer.getShort());
        }

        public ColorBlendMode getBlendMode() {
            return blendMode;
        }

        public int getAlpha() {
            // Masking undoes sign extension, so a stored byte of 0xFF returns 255 instead of -1;
            // the other channel getters do the same.
            return 0xFF & alpha;
        }

        public int getRed() {
            return 0xFF & red;
        }

        public int getGreen() {
            return 0xFF & green;
        }

        public int getBlue() {
            return 0xFF & blue;
        }

        public int getColor() {
            // Packs the four 0-255 channels into one ARGB int via Android's Color.argb.
            return android.graphics.Color.argb(getAlpha(), getRed(), getGreen(), getBlue());
        }

        public static int byteSize() {
            return 1 + 1 + 1 + 1 + 2;
        }
    }

    class Origin {

        final short x, y;

        public Origin(byte[] data) {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            this.x = buffer.getShort();
            this.y = buffer.getShort();
        }

        public short getX() {
            return x;
        }

        public short getY() {
            return y;
        }

        public static int byteSize() {
            return 2 + 2;
        }
    }

    class Dot {
        final Color color;
        final Origin origin;
        final short diameter;

        /**
         * Consumes 12 bytes in order: a 4-byte Origin, a 6-byte Color, then the diameter short.
         */
        public Dot(byte[] dotData) {
            final ByteBuffer buffer = ByteBuffer.wrap(dotData);
            byte[] data = new byte[Origin.byteSize()];
            buffer.get(data, 0, data.length);
            origin = new Origin(data);
            data = new byte[Color.byteSize()];
            buffer.get(data, 0, data.length);
            color = new Color(data);
            diameter = buffer.getShort();
        }

        public static int byteSize() {
            return Origin.byteSize() + Color.byteSize() + 2;
        }

        public Color getColor() {
            return color;
        }

        public Origin getOrigin() {
            return origin;
        }

        public float getRadius() {
            // Float division keeps odd sizes exact: a diameter of 5 gives a radius of 2.5.
            return diameter / 2.0f;
        }

        public short getDiameter() {
            return diameter;
        }
    }

    class Line {
        final Origin start, end;
        final Color color;
        final short width;

        /**
         * Consumes 16 bytes: start and end Origins of 4 bytes each, a 6-byte Color, then the width
         * short.
         */
        public Line(byte[] lineData) {
            final ByteBuffer buffer = ByteBuffer.wrap(lineData);
            final byte[] originData = new byte[Origin.byteSize()];
            buffer.get(originData, 0, originData.length);
            start = new Origin(originData);
            // Reusing originData is fine because Origin reads its values in the constructor and keeps
            // no reference to the array.
            buffer.get(originData, 0, originData.length);
            end = new Origin(originData);
            final byte[] colorData = new byte[Color.byteSize()];
            buffer.get(colorData, 0, colorData.length);
            color = new Color(colorData);
            width = buffer.getShort();
        }

        public static int byteSize() {
            return 2 * Origin.byteSize() + Color.byteSize() + 2;
        }

        public Origin getStartPosition() {
            return start;
        }

        public Origin getEndPosition() {
            return end;
        }

        public Color getColor() {
            return color;
        }

        public int getWidth() {
            return width;
        }
    }

    class Alert {
        protected final byte alertType;
        protected final short nbButtons;
        protected final int alertViewId;
        protected CopyOnWriteArrayList<String> buttons = new CopyOnWriteArrayList<String>();
        protected String message;

        /**
         * nbButtons is taken from the list's size at construction, and the given list itself
         * becomes buttons, so the caller and this Alert share it.
         */
        public Alert(byte alertType, int alertViewId, CopyOnWriteArrayList<String> buttons) {
            this.alertType = alertType;
            this.nbButtons = (short) buttons.size();
            this.buttons = buttons;
            this.alertViewId = alertViewId;
        }

        /**
         * Reads 7 bytes from the shared buffer: type byte, button count short, view id int.
         * buttons starts empty here and is filled through addButton.
         */
        public Alert(ByteBuffer buffer) {
            this.alertType = buffer.get();
            // Stores one less than the count read: a wire value of 3 gives nbButtons 2.
            this.nbButtons = (short) (buffer.getShort() - 1);
            this.alertViewId = buffer.getInt();
        }

        public byte getAlertType() {
            return alertType;
        }

        public CopyOnWriteArrayList<String> getButtons() {
            return buttons;
        }

        public int getAlertViewId() {
            return alertViewId;
        }

        public void addButton(String button) {
            this.buttons.add(button);
        }

        public String getMessage() {
            return message;
        }

    }

    class Setting {
        private final int pageId, groupId, paramId;
        protected final int stringByteSize;
        private String value;

        /**
         * Reads four ints, 16 bytes, from the shared buffer. value stays null until setValue is
         * called.
         */
        public Setting(ByteBuffer buffer) {
            this.pageId = buffer.getInt();
            this.groupId = buffer.getInt();
            this.paramId = buffer.getInt();
            this.stringByteSize = buffer.getInt();
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getPageId() {
            return pageId;
        }

        public int getGroupId() {
            return groupId;
        }

        public int getParamId() {
            return paramId;
        }

    }

}
