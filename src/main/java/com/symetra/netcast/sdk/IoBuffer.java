/*
 * Growable byte buffer with one cursor shared by writes and reads. Put writes big-endian values at
 * the position and advances both the position and the data size; reads take bytes from the
 * position up to the data size; Clean moves the unread bytes to the front. CodecFilter uses it to
 * accumulate stream data between decodes.
 */
package com.symetra.netcast.sdk;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

class IoBuffer {

    public IoBuffer() {
        this(null, 0);
    }

    public IoBuffer(byte[] buffer, int dataSize) {
        if (buffer != null) {
            _buffer = buffer;
        } else {
            _buffer = new byte[1024];
        }
        _dataSize = dataSize;
    }

    public byte[] getRawBuffer() {
        return _buffer;
    }

    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

    public int getDataSize() {
        return _dataSize;
    }

    private int getRemainingCapacity() {
        return _buffer.length - _position;
    }

    public int getRemainingDataSize() {
        return _dataSize - _position;
    }

    private void adjustBufferCapacity(int sizeRequested) {
        if (getRemainingCapacity() < sizeRequested) {
            // expand buffer if no sufficient
            int recommendedSize = _buffer.length * 2;
            // The new length is the larger of double the current length and the data size plus the
            // request: at length 1024 with position and data size 1000, a 100-byte request gives
            // 2048 and a 5000-byte request gives 6000.
            byte[] newBuffer = new byte[recommendedSize > sizeRequested
                    + getDataSize() ? recommendedSize : sizeRequested
                    + getDataSize()];
            System.arraycopy(_buffer, 0, newBuffer, 0, _buffer.length);
            _buffer = newBuffer;
        }
    }

    public void put(short value) {
        putInteger(value, 2);
    }

    public void put(byte value) {
        putInteger(value, 1);
    }

    public void put(int value) {
        putInteger(value, 4);
    }

    public void put(long value) {
        putInteger(value, 8);
    }

    public void put(byte[] values, int length) {
        adjustBufferCapacity(length);
        System.arraycopy(values, 0, _buffer, _position, length);
        _position += length;
        // The data size grows by length wherever the position is, so appends should start with the
        // position at the data size.
        _dataSize += length;
    }

    public void put(byte[] values) {
        put(values, values.length);
    }

    public void put(String value) {
        try {
            put(value.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            return;
        }
    }

    private void putInteger(long value, int size) {
        byte[] values = new byte[size];
        for (int i = values.length - 1; i >= 0; i--) {
            // The remainder and the arithmetic shift keep the low eight bits for negative values
            // too: a short -2 is written as 0xff 0xfe.
            values[i] = (byte) (value % 256L);
            value >>= 8;
        }
        put(values);
    }

    public long readLong() {
        return readInteger(8);
    }

    public int readInt() {
        return (int) readInteger(4);
    }

    public short readShort() {
        return (short) readInteger(2);
    }

    public byte readByte() {
        return (byte) readInteger(1);
    }

    public String readString(int length) {
        byte[] bytes = readBytes(length);
        return new String(bytes, Charset.forName("utf-8"));
    }

    private long readInteger(int size) {
        byte[] bytes = readBytes(size);
        // The first byte stays signed, so the value is sign-extended: bytes 0xff 0xfe read as
        // -1*256 + 254 = -2.
        long value = bytes[0];
        for (int i = 1; i < size; i++) {
            value = value * 256L;
            value = value + (bytes[i] + 256) % 256;
        }
        return value;
    }

    public byte[] readBytes(int length) {
        if (length > getRemainingDataSize()) {
            throw new RuntimeException("no sufficient data");
        }
        byte[] bytes = new byte[length];
        System.arraycopy(_buffer, _position, bytes, 0, length);
        _position += length;
        return bytes;
    }

    public void Clean() {
        int remaining = getRemainingDataSize();
        for (int i = 0; i < remaining; i++) {
            // A forward copy works because the destination never follows the source; position 3
            // and data size 10 leave 7 bytes at the front.
            _buffer[i] = _buffer[_position + i];
        }
        _position = 0;
        _dataSize = remaining;
    }

    byte[] _buffer = null;

    int _position = 0;

    int _dataSize = 0;
}
