/*
 * Helpers for a binary socket protocol: reads fill a whole buffer or a 4-byte int and then XOR
 * each byte with KEY, while writes send bytes, strings or ints unchanged and flush at once. Each
 * call wraps the stream in a new Data stream, so no buffering state carries between calls.
 */
package com.zalvalor.talisman.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Sockets {

    private static final String TAG = Sockets.class.getSimpleName();
    private static final int KEY = 0x55;

    public static void readFromServer(InputStream inputStream, byte[] bytes) throws IOException {
        DataInputStream dis = new DataInputStream(inputStream);
        // readFully blocks until the array is full and throws EOFException if the stream ends
        // first.
        dis.readFully(bytes);
        xorMessage(bytes);
    }

    public static void skip(InputStream is, int bytes) throws IOException {
       DataInputStream dis = new DataInputStream(is);
        // skipBytes may skip fewer bytes than asked; its returned count is ignored here.
        dis.skipBytes(bytes);
    }

    public static void writeExact(OutputStream os, byte[] bytes) throws IOException{
        DataOutputStream dos = new DataOutputStream(os);
        dos.write(bytes, 0, bytes.length);
        dos.flush();
    }

    public static void writeExact(OutputStream os, String str) throws IOException{
        DataOutputStream dos = new DataOutputStream(os);
        // writeBytes sends only the low 8 bits of each char, so any character above 255 loses its
        // high byte.
        dos.writeBytes(str);
        dos.flush();
    }

    public static void writeExact(OutputStream os, int val) throws IOException{
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeInt(val);
        dos.flush();
    }

    public static int readIntFromServer (InputStream is) throws IOException {
        byte readBytes[] = new byte[4];
        DataInputStream dis = new DataInputStream(is);
        dis.readFully(readBytes);
        xorMessage(readBytes);
        // The four unmasked bytes are read big-endian, the ByteBuffer default, so bytes 00 00 01
        // 02 give 258.
        return ByteBuffer.wrap(readBytes).getInt();
    }

    private static void xorMessage(byte message[]) {
        // XOR with the same key twice restores the input, so one routine both masks and unmasks.
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte)(message[i] ^ KEY);
        }
    }
}
