/*
 * Wraps a stream so that its first bytes can be checked against the Unicode byte order marks
 * without being lost. The constructor reads up to four bytes, picks the first mark in BOM order
 * that they begin with, and pushes them all back. Reads then pass straight through, starting with
 * the mark unless skipBOM has removed it.
 */
package com.zalvalor.talisman.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream that recognizes a Unicode byte order mark at its start, which {@link #skipBOM()}
 * then passes over.
 */
public class UnicodeBOMInputStream extends InputStream {

    public enum BOM {
        NONE(new byte[]{}),
        UTF_8(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}),
        UTF_32_LE(new byte[]{(byte) 0xFF, (byte) 0xFE, 0, 0}),
        UTF_32_BE(new byte[]{0, 0, (byte) 0xFE, (byte) 0xFF}),
        UTF_16_LE(new byte[]{(byte) 0xFF, (byte) 0xFE}),
        UTF_16_BE(new byte[]{(byte) 0xFE, (byte) 0xFF});

        private final byte[] bytes;

        BOM(byte[] bytes) {
            this.bytes = bytes;
        }

        /**
         * A copy, so no caller can change the bytes a constant is matched with.
         */
        public byte[] getBytes() {
            return bytes.clone();
        }
    }

    private final PushbackInputStream in;
    private final BOM bom;
    private boolean skipped = false;

    public UnicodeBOMInputStream(InputStream inputStream) throws IOException {
        in = new PushbackInputStream(inputStream, 4);
        byte[] head = new byte[4];
        int read = in.read(head, 0, head.length);
        BOM found = BOM.NONE;
        // Longer marks first, so UTF-32 LE is not taken for UTF-16 LE.
        for (BOM candidate : BOM.values()) {
            if (candidate != BOM.NONE && startsWith(head, read, candidate.bytes)) {
                found = candidate;
                break;
            }
        }
        bom = found;
        if (read > 0) {
            in.unread(head, 0, read);
        }
    }

    private static boolean startsWith(byte[] head, int length, byte[] mark) {
        // With fewer bytes read than the mark has, including -1 for an empty stream, the mark
        // can't match; an empty stream therefore reports NONE.
        if (length < mark.length) {
            return false;
        }
        for (int i = 0; i < mark.length; i++) {
            if (head[i] != mark[i]) {
                return false;
            }
        }
        return true;
    }

    public BOM getBOM() {
        return bom;
    }

    public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
        if (!skipped) {
            // NONE has no bytes, so nothing is skipped; the mark's bytes were pushed back, so skip
            // finds them. A second call does nothing.
            long remaining = bom.bytes.length;
            while (remaining > 0) {
                remaining -= in.skip(remaining);
            }
            skipped = true;
        }
        return this;
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
