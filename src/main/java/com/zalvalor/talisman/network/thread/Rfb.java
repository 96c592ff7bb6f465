/*
 * Defines the fixed-layout binary messages sent to and read from the server. Each outgoing event
 * class sets a 5-byte header (one type byte, then a 4-byte size) whose packetSize ends up equal to
 * its own byteSize(). Its getBytes then writes the header and the fields, in a fixed order, into a
 * buffer of exactly that size. The incoming classes read their fields in order from a given byte
 * array or a shared ByteBuffer. Multi-byte values are big-endian, ByteBuffer's default, except
 * where a getBytes switches to little-endian for its floating-point payload.
 */
package com.zalvalor.talisman.network.thread;

import com.zalvalor.talisman.network.enums.TalismanClientMessageType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"unused", "CheckStyle", "PMD"})
public interface Rfb {

    // None of the nested classes below implement this interface; each has its own getBytes
    // returning byte[] and is called on the class directly.
    int getBytes();

    // Serializes to 10 bytes: type byte, packetSize int, the globalUpdate byte and then the length
    // int. byteSize lists the same terms as 5 + 4 + 1.
    class RfbClientSettingsMsg {
        protected final RfbPacketHeader header;
        protected byte globalUpdate;
        protected int length;

        public RfbClientSettingsMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbClientSettingChangeEvent;
            // packetSize is taken from byteSize so the size sent on the wire equals the array
            // getBytes allocates. A field added to getBytes must also be added to byteSize, or put
            // throws BufferOverflowException.
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            // ByteBuffer.allocate returns a zero-filled, big-endian buffer backed by an array.
            // array() hands back the whole backing array, so any field never assigned goes out as
            // zeros.
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            // Only the low 8 bits of the enum's value fit in the type byte.
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.put(globalUpdate);
            buffer.putInt(length);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4 + 1;
        }
    }

    // Serializes to 9 bytes: the 5-byte header followed by the big-endian pageId.
    class RfbBackToPageEvent {
        protected final RfbPacketHeader header;
        protected int pageId;

        public RfbBackToPageEvent() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbBackToPageEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // Serializes to 9 bytes: header, then itemId as a big-endian int.
    class RfbItemTouchEventMsg {
        protected final RfbPacketHeader header;
        protected int itemId;

        public RfbItemTouchEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbItemTouchEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(itemId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // header.type is not assigned here, so it must be set before getBytes, which calls getValue on
    // it. The output is 9 bytes: header plus length.
    class RfbDataMsg {
        protected final RfbPacketHeader header;
        protected int length;

        public RfbDataMsg() {
            header = new RfbPacketHeader();
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(length);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // Same 9-byte layout as the page-shown message, differing only in the type byte.
    class RfbPageHiddenEventMsg {
        protected final RfbPacketHeader header;
        protected int pageId;

        public RfbPageHiddenEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbPageHiddenEvent;
            header.packetSize = byteSize();
        }


        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // Serializes to 9 bytes: header, then pageId.
    class RfbPageShownEventMsg {
        protected final RfbPacketHeader header;
        protected int pageId;

        public RfbPageShownEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbPageShownEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // Serializes to 21 bytes: header, then pageId, groupId, parameterId and length as four
    // big-endian ints. getBytes writes nothing after length.
    class RfbSettingChangeEventMsg {
        protected final RfbPacketHeader header;
        protected int pageId;
        protected int groupId;
        protected int parameterId;
        protected int length;

        public RfbSettingChangeEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbSettingChangeEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(pageId);
            buffer.putInt(groupId);
            buffer.putInt(parameterId);
            buffer.putInt(length);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4 + 4 + 4 + 4;
        }
    }

    // Serializes to 13 bytes; buttonIndex is written before alertId.
    class RfbAlertButtonTouchEventMsg {
        protected final RfbPacketHeader header;
        protected int buttonIndex;
        protected int alertId;

        public RfbAlertButtonTouchEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbAlertButtonTouchEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(buttonIndex);
            buffer.putInt(alertId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4 + 4;
        }
    }

    // Serializes to 21 bytes: a big-endian header followed by two 8-byte doubles.
    class RfbCompassEventMsg {
        protected final RfbPacketHeader header;
        protected double magneticHeading;
        protected double trueHeading;

        public RfbCompassEventMsg() {
            this.header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbCompassEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            // order() affects only later puts, so the header already written stays big-endian
            // while both headings go out little-endian.
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putDouble(magneticHeading);
            buffer.putDouble(trueHeading);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 8 + 8;
        }
    }

    // The wire order differs from the field order: sendUpdateMsg, orientation and highResolution
    // bytes come first, then width, height and pageId.
    class RfbSetViewSizeEventMsg {
        protected final RfbPacketHeader header;
        protected byte sendUpdateMsg;
        protected short width;
        protected short height;
        protected byte highResolution;
        protected Struct.Orientation orientation;
        protected int pageId;

        public RfbSetViewSizeEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbSetViewSizeEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.put(sendUpdateMsg);
            // orientation must be set before getBytes, since it is dereferenced here. Unknown's
            // value of -1 is written as the byte 0xFF.
            buffer.put((byte) orientation.getValue());
            buffer.put(highResolution);
            buffer.putShort(width);
            buffer.putShort(height);
            buffer.putInt(pageId);
            return buffer.array();
        }

        /**
         * 5 + 4 + 4 + 3 = 16 bytes: the three single bytes give 3, width plus height give 4, and
         * pageId gives 4.
         */
        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4 + 4 + 3;
        }
    }

    // Serializes to 9 bytes: header, then buttonId.
    class RfbButtonTouchedEventMsg {
        protected final RfbPacketHeader header;
        protected int buttonId;

        public RfbButtonTouchedEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbButtonTouchEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.putInt(buttonId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 4;
        }
    }

    // Serializes to 20 bytes. state, unused, scale and rotation are little-endian, while the
    // header and pageId are big-endian.
    class RfbPinchRotateEventMsg {
        protected final RfbPacketHeader header;
        protected byte state;
        protected short unused;
        protected float scale;
        protected float rotation;
        protected int pageId;

        public RfbPinchRotateEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbPinchRotateEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            // gesture data goes little-endian, the page id big-endian
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(state);
            buffer.putShort(unused);
            buffer.putFloat(scale);
            buffer.putFloat(rotation);
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            // 5 + 2 + 8 + 4 + 1 = 20: the unused short takes 2, the two floats 8, pageId 4 and
            // state 1.
            return RfbPacketHeader.byteSize() + 2 + 8 + 4 + 1;
        }
    }

    // Serializes to 18 bytes, all big-endian: header, the state byte, then x, y and pageId as
    // ints.
    class RfbPanEventMsg {
        protected final RfbPacketHeader header;
        protected byte state;
        protected int x;
        protected int y;
        protected int pageId;

        public RfbPanEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbPanEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.put(state);
            buffer.putInt(x);
            buffer.putInt(y);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 12 + 1;
        }
    }

    // Serializes to 15 bytes. Coordinates are 2-byte shorts here, unlike the int coordinates of
    // the pan message.
    class RfbTapEventMsg {
        protected final RfbPacketHeader header;
        protected byte tapMask;
        protected short x;
        protected short y;
        protected byte unused;
        protected int pageId;

        public RfbTapEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbTapEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.put(tapMask);
            buffer.putShort(x);
            buffer.putShort(y);
            // The unused byte is written as 0 unless it has been assigned, keeping pageId at
            // offset 11.
            buffer.put(unused);
            buffer.putInt(pageId);
            return buffer.array();
        }

        public static int byteSize() {
            // 5 + 4 + 4 + 2 = 15: x and y give 4, pageId 4, and tapMask plus unused give 2.
            return RfbPacketHeader.byteSize() + 4 + 4 + 2;
        }
    }

    // Serializes to 29 bytes: a big-endian header, then x, y and z as little-endian doubles.
    class RfbAccelerometerEventMsg {
        protected final RfbPacketHeader header;
        protected double x;
        protected double y;
        protected double z;

        public RfbAccelerometerEventMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbAccelEvent;
            header.packetSize = byteSize();
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putDouble(x);
            buffer.putDouble(y);
            buffer.putDouble(z);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize() + 8 + 8 + 8;
        }
    }

    // Header only, 5 bytes. packetSize is not assigned here, but RfbPacketHeader's field
    // initializer already makes it 5, equal to byteSize().
    class RfbPingServerMsg {
        protected final RfbPacketHeader header;

        public RfbPingServerMsg() {
            header = new RfbPacketHeader();
            header.type = TalismanClientMessageType.rfbPingServer;
        }

        public byte[] getBytes() {
            final ByteBuffer buffer = ByteBuffer.allocate(byteSize());
            buffer.put((byte) header.type.getValue());
            buffer.putInt(header.packetSize);
            return buffer.array();
        }

        public static int byteSize() {
            return RfbPacketHeader.byteSize();
        }
    }

    // Shared 5-byte prefix of each outgoing message: one type byte and a 4-byte total size that
    // includes the header itself.
    class RfbPacketHeader {
        protected TalismanClientMessageType type;
        /**
         * This default of 5 is overwritten by each message constructor that assigns its own
         * byteSize.
         */
        protected int packetSize = RfbPacketHeader.byteSize();

        public static int byteSize() {
            return 1 + 4;
        }
    }

    // Reads only the 4-byte big-endian length prefix; data must hold at least 4 bytes or getInt
    // throws BufferUnderflowException.
    class RfbPngHeader {
        protected final Integer nBytes;

        public RfbPngHeader(byte[] data) {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            nBytes = buffer.getInt();
        }

        public static int byteSize() {
            return 4;
        }
    }

    // Reads 12 bytes from the start of data: x, y, w and h as big-endian shorts, then the encoding
    // int. A shorter array throws BufferUnderflowException.
    class RfbFramebufferUpdateRectHeader {
        protected final RfbRectangle r = new RfbRectangle();
        protected final Integer encoding;

        public RfbFramebufferUpdateRectHeader(byte[] data) {
            final ByteBuffer buffer = ByteBuffer.wrap(data);
            // RfbRectangle's fields are boxed Short, so each read value is autoboxed.
            this.r.x = buffer.getShort();
            this.r.y = buffer.getShort();
            this.r.w = buffer.getShort();
            this.r.h = buffer.getShort();
            this.encoding = buffer.getInt();
        }

        public static int byteSize() {
            return RfbRectangle.byteSize() + 4;
        }
    }

    // Reads two ints from the caller's buffer at its current position, advancing it by 8 bytes so
    // the caller's next read starts right after them.
    class RfbDrawLineMsg {
        protected final int nbLines;
        protected final int structSize;

        public RfbDrawLineMsg(ByteBuffer buffer) {
            nbLines = buffer.getInt();
            structSize = buffer.getInt();
        }
    }

    // Like the line message, this consumes 8 bytes from the shared buffer: the dot count, then
    // structSize.
    class RfbDrawDotMsg {
        protected final int nbDots;
        protected final int structSize;

        public RfbDrawDotMsg(ByteBuffer buffer) {
            nbDots = buffer.getInt();
            structSize = buffer.getInt();
        }
    }

    // Consumes 6 bytes from the shared buffer: a short numRects, then an int pageId.
    class RfbFramebufferUpdateMsg {
        protected final short numRects;
        protected final int pageId;

        public RfbFramebufferUpdateMsg(ByteBuffer buffer) {
            numRects = buffer.getShort();
            pageId = buffer.getInt();
        }
    }

    // Fields stay null until a reader such as RfbFramebufferUpdateRectHeader fills them. byteSize
    // is 8, four 2-byte shorts.
    class RfbRectangle {
        protected Short x, y, w, h;

        public static int byteSize() {
            return 4 * 2;
        }
    }

}
