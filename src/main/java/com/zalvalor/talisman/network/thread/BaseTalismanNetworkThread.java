/*
 * Reads length-prefixed packets from a stream. Each has a five-byte header whose bytes 1 to 4 hold
 * a big-endian total length, then a payload of that length minus five. A subclass either reads the
 * payload into a ByteBuffer or skips it.
 */
package com.zalvalor.talisman.network.thread;

import com.zalvalor.talisman.network.Sockets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class BaseTalismanNetworkThread
{
  public static final int PACKET_HEADER = 5;

  private static final int READ_CHUNK_SIZE = 64 * 1024;

  /**
   * Reads in parts of at most 64 KiB, reusing one buffer and allocating a smaller one only for the
   * last part; a 150,000-byte payload goes 65,536 + 65,536 + 18,928, and size zero gives an empty
   * buffer.
   */
  protected ByteBuffer readPacket(InputStream is, byte[] header) throws IOException
  {
    int remaining = checkedPacketSize(header);
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(remaining, READ_CHUNK_SIZE));
    byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
    while (remaining > 0)
    {
      int length = Math.min(remaining, chunk.length);
      byte[] part = length == chunk.length ? chunk : new byte[length];
      Sockets.readFromServer(is, part);
      out.write(part, 0, length);
      remaining -= length;
    }
    return ByteBuffer.wrap(out.toByteArray());
  }

  /**
   * Rejects a missing or short header, and a length below five, which would give a negative
   * payload.
   */
  private int checkedPacketSize(byte[] header) throws IOException
  {
    if (header == null || header.length < PACKET_HEADER)
    {
      throw new IOException("Invalid packet header");
    }
    int size = getPacketSize(header);
    if (size < 0)
    {
      throw new IOException("Invalid packet size: " + size);
    }
    return size;
  }

  // The length after the first header byte counts the header too; return only the payload size.
  protected int getPacketSize(byte[] header)
  {
    return ByteBuffer.wrap(Arrays.copyOfRange(header, 1, header.length)).getInt() - PACKET_HEADER;
  }

  protected void skipPacket(InputStream is, byte[] header) throws IOException
  {
    Sockets.skip(is, checkedPacketSize(header));
  }
}
