/*
 * Reads and writes the fields of an RTP packet held in a byte array, using the RFC 3550 layout.
 * Byte 0 holds the flags, byte 1 the marker and payload type, and bytes 2-11 the sequence number,
 * timestamp and SSRC, followed by CSRCs and an optional extension before the payload. The
 * constructor uses the caller's array directly, and size marks the valid length, which can be
 * shorter than the array. Payload accessors index from the offset computed from the CSRC count and
 * extension header.
 */
package com.smile.telephony.rtp;

public class RTPPacket {
    private byte buffer[];
    private int size;

    public RTPPacket(byte data[], int length) {
        buffer = data;
        size = length;
    }

    /**
     * Creates a zero-filled packet of the given total length.
     */
    public RTPPacket(int length) {
        size = length;
        buffer = new byte[size];
        buffer[0] = 0;
        buffer[1] = 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return size;
    }

    public int getVersion() {
        return buffer[0] >> 6 & 3;
    }

    public void setVersion(int version) {
        // Replaces the top two bits, so the version must be 0-3.
        buffer[0] = (byte) (buffer[0] & 0x3f | version << 6);
    }

    public void setExtension(boolean x) {
        if (x) buffer[0] = (byte) (buffer[0] | 0x10);
        else buffer[0] = (byte) (buffer[0] & 0xef);
    }

    public boolean getExtension() {
        return (buffer[0] & 0x10) != 0;
    }

    public void setMarker(boolean marker) {
        if (marker) buffer[1] = (byte) (buffer[1] | 0x80);
        else buffer[1] = (byte) (buffer[1] & 0x7f);
    }

    public boolean getMarker() {
        return (buffer[1] & 0x80) != 0;
    }

    public void setPayloadType(int type) {
        // Keeps the marker bit; the type is ORed in without masking, so it must be below 128.
        buffer[1] &= 0x80;
        buffer[1] |= type;
    }

    public int getPayloadType() {
        return buffer[1] & 0x7f;
    }

    public void setSequenceNumber(int number) {
        buffer[2] = (byte) (number >> 8 & 0xff);
        buffer[3] = (byte) (number & 0xff);
    }

    public int getSequenceNumber() {
        return buffer[2] << 8 & 0xff00 | buffer[3] & 0xff;
    }

    public void setTimestamp(long timestamp) {
        buffer[4] = (byte) (int) (timestamp >> 24 & 255L);
        buffer[5] = (byte) (int) (timestamp >> 16 & 255L);
        buffer[6] = (byte) (int) (timestamp >> 8 & 255L);
        buffer[7] = (byte) (int) (timestamp & 255L);
    }

    public long getTimestamp() {
        // Masked to an unsigned 32-bit value, so a timestamp with its top bit set is still
        // positive.
        return (long) (buffer[4] << 24 | buffer[5] << 16 & 0xff0000 | buffer[6] << 8 & 0xff00 | buffer[7] & 0xff) & 0xffffffffL;
    }

    public void setSyncSource(int source) {
        buffer[8] = (byte) (source >> 24 & 0xff);
        buffer[9] = (byte) (source >> 16 & 0xff);
        buffer[10] = (byte) (source >> 8 & 0xff);
        buffer[11] = (byte) (source & 0xff);
    }

    public int getSyncSource() {
        return buffer[8] << 24 | buffer[9] << 16 & 0xff0000 | buffer[10] << 8 & 0xff00 | buffer[11] & 0xff;
    }

    public int getPaddingSize() {
        // With the padding bit set, the last valid byte holds the padding count; getPayloadSize
        // does not subtract it.
        if ((buffer[0] & 0x20) == 0) return 0;
        return buffer[size - 1] & 0xff;
    }

    public int getPayloadOffset() {
        // The 12-byte header plus 4 bytes per CSRC; with the extension bit set, add a 4-byte
        // extension header and its length in words times 4. E.g. 1 CSRC and a 2-word extension
        // give 12+4+4+8 = 28.
        if ((buffer[0] & 16) == 0) return 12 + 4 * (buffer[0] & 0xf);
        else return 12 + 4 * (buffer[0] & 0xf) + 4 + getExtensionSize();
    }

    public int getExtensionSize() {
        if ((buffer[0] & 16) == 0) return 0;
        int extLenIndex = (12 + 4 * (buffer[0] & 0xf)) + 2;
        return ((buffer[extLenIndex] & 0xff) << 8 | (buffer[extLenIndex + 1] & 0xff)) * 4;
    }

    public int getPayloadSize() {
        return size - getPayloadOffset();
    }

    public void setByte(int pos, byte data) {
        buffer[getPayloadOffset() + pos] = data;
    }

    public byte getByte(int pos) {
        return buffer[getPayloadOffset() + pos];
    }

    public void append(byte data[], int size) {
        // Copies in place when the array has room past size, otherwise reallocates to exactly size
        // plus the new bytes.
        if (buffer.length >= this.size + size) System.arraycopy(data, 0, buffer, this.size, size);
        else {
            byte newBuffer[] = new byte[this.size + size];
            System.arraycopy(buffer, 0, newBuffer, 0, this.size);
            System.arraycopy(data, 0, newBuffer, this.size, size);
            buffer = newBuffer;
        }
        this.size += size;
    }

    /**
     * Removes the last len bytes and returns them, copying the rest into a new array of exactly
     * the new size.
     */
    public byte[] shrink(int len) {
        size -= len;
        byte tail[] = new byte[len];
        System.arraycopy(buffer, size, tail, 0, len);
        byte newBuffer[] = new byte[size];
        System.arraycopy(buffer, 0, newBuffer, 0, size);
        buffer = newBuffer;
        return tail;
    }

    public void setSize(int size) {
        // Changes only the valid length; the array itself is not resized.
        this.size = size;
    }
}
