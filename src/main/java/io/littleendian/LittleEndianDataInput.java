/*
 * Implements DataInput for little-endian data. Multi-byte numbers are read low byte first into a
 * shared 8-byte buffer and reassembled with shifts. Single bytes, booleans, readLine and readUTF
 * go to the wrapped DataInputStream unchanged. Because every numeric read reuses the one buffer,
 * calls on one instance must not overlap.
 */
package io.littleendian;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianDataInput implements DataInput {

  protected final InputStream stream;
  protected final DataInputStream dataStream;
  protected final byte[] buffer;

  public LittleEndianDataInput(InputStream stream) {

    this.stream = stream;
    dataStream = new DataInputStream(stream);
    buffer = new byte[8];

  }

  @Override
  public final boolean readBoolean() throws IOException {
    return dataStream.readBoolean();
  }

  @Override
  public final byte readByte() throws IOException {
    return dataStream.readByte();
  }

  @Override
  public final char readChar() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    // Both bytes are masked to 0..255 before combining, so bytes 41 00 give the char 0x0041.
    return (char) ((0xff & buffer[1]) << 8 | (0xff & buffer[0]));
  }

  @Override
  public final double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(this.readInt());
  }

  @Override
  public final void readFully(byte[] b) throws IOException {
    dataStream.readFully(b, 0, b.length);
  }

  @Override
  public final void readFully(byte[] b, int start, int len) throws IOException {
    dataStream.readFully(b, start, len);
  }

  @Override
  public final int readInt() throws IOException {
    dataStream.readFully(buffer, 0, 4);
    // The top byte needs no mask, because shifting by 24 pushes its sign-extended bits out. So
    // bytes 01 02 03 04 give 0x04030201, and FF in the last byte makes the result negative.
    return (buffer[3] << 24) | ((0xff & buffer[2]) << 16) | ((0xff & buffer[1]) << 8) | (0xff & buffer[0]);
  }

  @Override
  public final String readLine() throws IOException {
    return dataStream.readLine();
  }

  @Override
  public final long readLong() throws IOException {
    dataStream.readFully(buffer, 0, 8);
    return ((long)buffer[7] << 56) | ((long)(0xff & buffer[6]) << 48) | ((long)(0xff & buffer[5]) << 40) | ((long)(0xff & buffer[4]) << 32) |
        ((long)(0xff & buffer[3]) << 24) | ((long)(0xff & buffer[2]) << 16) | ((long)(0xff & buffer[1]) << 8) | (long)(0xff & buffer[0]);
  }

  @Override
  public final short readShort() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    return (short)((0xff & buffer[1]) << 8 | (0xff & buffer[0]));
  }

  @Override
  public final String readUTF() throws IOException {
    // readUTF keeps DataInputStream's format, whose length prefix is big-endian.
    return dataStream.readUTF();
  }

  @Override
  public final int readUnsignedByte() throws IOException {
    return dataStream.readUnsignedByte();
  }

  @Override
  public final int readUnsignedShort() throws IOException {
    dataStream.readFully(buffer, 0, 2);
    // Unlike readShort, this keeps the value unsigned, so bytes FF FF give 65535 rather than -1.
    return ((0xff & buffer[1]) << 8) | (0xff & buffer[0]);
  }

  @Override
  public final int skipBytes(int n) throws IOException {
    return dataStream.skipBytes(n);
  }

}
