/*
 * Reads a server's video stream from a connected socket on a background thread and turns each
 * message into bus events. run() fetches the socket's input stream and then loops in
 * handleVideoMessage(), which reads a fixed-size header, picks a branch from its first byte and
 * reads that message's body before reading the next header. PNG framebuffer rectangles are read in
 * handlePngEncodedMessage() and decoded on the main looper before a RenderingEvent is posted,
 * while dot and line lists go out as DrawDotsEvent and DrawLinesEvent. Any exception ends the loop
 * and clears running, which isConnected() reports.
 */
package com.zalvalor.talisman.network.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.DrawDotsEvent;
import com.zalvalor.talisman.bus.event.DrawLinesEvent;
import com.zalvalor.talisman.bus.event.RenderingEvent;
import com.zalvalor.talisman.network.InvalidTalismanServerTypeException;
import com.zalvalor.talisman.network.Sockets;
import com.zalvalor.talisman.network.enums.TalismanVideoMessageType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An android thread which holds the videoSocket stream on background, listen to the server, parses data
 * received and triggers the proper business bus events
 */
public class VideoStreamThread extends BaseTalismanNetworkThread implements Runnable, Closeable {

    private final String TAG = VideoStreamThread.class.getSimpleName();

    /**
     * Caps the buffer readFromServer allocates, so a large payload is pulled through in pieces
     * instead of one array sized by the server's count.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private final Socket videoSocket;

    /**
     * Assigned in run() before the loop, and every read helper uses it, so those helpers work only
     * once run() has started.
     */
    private InputStream in;

    // Set from the start: the socket is connected, and the connection may be declared ready
    // before this thread has begun to read.
    private volatile boolean running = true;

    public VideoStreamThread(Socket videoSocket) {
        this.videoSocket = videoSocket;
    }

    @Override
    public void run() {
        try {
            in = videoSocket.getInputStream();
            handleVideoMessage();
        } catch (Exception e) {
            running = false;
            Log.e(TAG, "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reports true until the read loop ends.
     */
    public boolean isConnected() {
        return running;
    }

    private void handleVideoMessage() throws IOException, InvalidTalismanServerTypeException {
        // One header buffer is reused for every message and is overwritten by each read;
        // readPacket and getPacketSize take the current header from it.
        byte[] msgHeaderBytes = new byte[PACKET_HEADER];
        running = true;
        while (running) {
            Sockets.readFromServer(in, msgHeaderBytes);
            final TalismanVideoMessageType msgType = TalismanVideoMessageType.valueOf((char) msgHeaderBytes[0]);
            Log.i(TAG, "handleVideoMessage, message type: " + msgType + ".");
            switch (msgType) {
                case rfbFramebufferUpdate: {
                    ByteBuffer msgFramebufferUpdateBuffer = readPacket(in, msgHeaderBytes);
                    final Rfb.RfbFramebufferUpdateMsg framebufferUpdate = new Rfb.RfbFramebufferUpdateMsg(msgFramebufferUpdateBuffer);
                    // Rectangle headers follow the update message directly on the stream, one per
                    // numRects, and each PNG rectangle's payload is consumed before the next
                    // rectangle header is read.
                    for (int i = 0; i < framebufferUpdate.numRects; i++) {
                        byte[] updateRectHeaderBytes = new byte[Rfb.RfbFramebufferUpdateRectHeader.byteSize()];
                        Sockets.readFromServer(in, updateRectHeaderBytes);
                        Rfb.RfbFramebufferUpdateRectHeader updateRectHeader = new Rfb.RfbFramebufferUpdateRectHeader(updateRectHeaderBytes);
                        // Only PNG encoding is handled
                        if (TalismanVideoMessageType.valueOf((char) updateRectHeader.encoding.byteValue()) == TalismanVideoMessageType.rfbEncodingPng) {
                            handlePngEncodedMessage(updateRectHeader, framebufferUpdate.pageId);
                        } else {
                            Log.e(TAG, "Unknown encoding");
                        }
                    }

                    break;
                }
                case rfbDrawDot: {
                    final ByteBuffer bb = readPacket(in, msgHeaderBytes);
                    final Rfb.RfbDrawDotMsg drawDots = new Rfb.RfbDrawDotMsg(bb);
                    List<Struct.Dot> dotList = new ArrayList<>();
                    if ((drawDots.nbDots > 0) && (drawDots.structSize > 0)) {
                        // Records are read at the local Dot size, and any extra trailing bytes of
                        // a larger server record are read and discarded so the stream stays
                        // aligned. For example, with structSize 20 and a local size of 16, each
                        // dot reads 16 bytes into capture and skips 4.
                        int structSize = Struct.Dot.byteSize();
                        // A server record shorter than the local Dot layout cannot be parsed, so
                        // this IOException stops the thread through run()'s catch.
                        if (drawDots.structSize < structSize) {
                            throw new IOException("Invalid dot structure size: " + drawDots.structSize);
                        }
                        byte[] capture = new byte[structSize];
                        for (int i = 0; i < drawDots.nbDots; ++i) {
                            Sockets.readFromServer(in, capture);
                            readFromServer(drawDots.structSize - structSize, null);
                            dotList.add(new Struct.Dot(capture));
                        }
                        // Posted only when both counts are positive; a message with zero dots
                        // posts nothing.
                        TalismanBusProvider.INSTANCE.BUS.post(new DrawDotsEvent(dotList));
                    }
                    break;
                }
                case rfbDrawLine: {
                    final ByteBuffer bb = readPacket(in, msgHeaderBytes);
                    final Rfb.RfbDrawLineMsg drawLine = new Rfb.RfbDrawLineMsg(bb);
                    ArrayList<Struct.Line> linesList = new ArrayList<>();
                    if ((drawLine.nbLines > 0) && (drawLine.structSize > 0)) {
                        int structSize = Struct.Line.byteSize();
                        byte[] capture = new byte[structSize];
                        // Unlike dots, line records come out of the packet buffer returned by
                        // readPacket, not from the stream, and are cut at the local Line size.
                        for (int i = 0; i < drawLine.nbLines; ++i) {
                            bb.get(capture, 0, structSize);
                            linesList.add(new Struct.Line(capture));
                        }
                        TalismanBusProvider.INSTANCE.BUS.post(new DrawLinesEvent(linesList));
                    }
                    break;
                }
                default: {
                    // An unrecognized type still has its body skipped using the header's packet
                    // size, which keeps the next header read aligned.
                    int remaining = getPacketSize(msgHeaderBytes);
                    Log.e(TAG, "Unknown video stream message. Type [" + msgType + "] packet size: " + getPacketSize(msgHeaderBytes));
                    readFromServer(remaining, null);
                    break;
                }

            }
        }
    }

    /**
     * The server sends a video include PNG bitmap image. Parse it and trigger event to display it
     *
     * @param updateRectHeader the message header
     */
    private void handlePngEncodedMessage(Rfb.RfbFramebufferUpdateRectHeader updateRectHeader, final int pageId) throws IOException {
        byte[] rfbPngHeaderBytes = new byte[Rfb.RfbPngHeader.byteSize()];
        Sockets.readFromServer(in, rfbPngHeaderBytes);
        Rfb.RfbPngHeader rfbPngHeader = new Rfb.RfbPngHeader(rfbPngHeaderBytes);
        ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
        // The whole PNG, nBytes long, is gathered in memory before decoding.
        readFromServer(rfbPngHeader.nBytes.intValue(), pngStream);
        final byte[] pngBytes = pngStream.toByteArray();
        // Decoding and posting run on the main looper; pngBytes and pageId are final so the
        // runnable can capture them. A payload that fails to decode gives a null bitmap and no
        // event.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap pngData = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
                if(pngData != null) {
                    TalismanBusProvider.INSTANCE.BUS.post(new RenderingEvent(pageId, pngData));
                }
            }
        });
    }

    /**
     * Reads the given number of bytes from the server in chunks, writing them to out if it is not null
     */
    private void readFromServer(int count, OutputStream out) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid payload size: " + count);
        }
        // The first chunk holds at most READ_CHUNK_SIZE bytes, and the last one is reallocated to
        // the exact remainder. For count 20000 this reads 8192, 8192 and 3616 bytes, while count 0
        // allocates an empty array and reads nothing.
        byte[] chunk = new byte[Math.min(count, READ_CHUNK_SIZE)];
        int remaining = count;
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            Sockets.readFromServer(in, chunk);
            if (out != null) {
                out.write(chunk);
            }
            // Each Sockets.readFromServer call is counted as consuming the whole chunk.
            remaining -= chunk.length;
        }
    }

    @Override
    public void close() throws IOException {

    }
}
