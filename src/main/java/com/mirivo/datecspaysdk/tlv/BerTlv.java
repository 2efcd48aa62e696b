/*
 * Parses BER-TLV elements one at a time from a ByteBuffer; callers loop on create while bytes
 * remain and key the results by tag. Each element keeps its tag and its own value array, which the
 * getters read as a number, text or hex.
 */
package com.mirivo.datecspaysdk.tlv;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * One BER-TLV element: tag, length and value, read from a buffer of back-to-back elements.
 */
public class BerTlv {
    private final Tag tag;
    private final byte[] value;

    private BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    /**
     * Reads one element at the buffer's position and moves past it. A first tag byte whose low
     * five bits are all set is followed by more tag bytes, each with its high bit set except the
     * last. A length byte below 0x80 is the length itself; 0x81..0x84 give the count of length
     * bytes that follow, big-endian.
     */
    public static BerTlv create(ByteBuffer bb) {
        // Masking with 0xFF turns the signed byte into 0 to 255.
        int first = bb.get() & 0xFF;
        int tag = first;
        // For example, bytes 9F 1A: 0x9F has all five low bits set, and 0x1A lacks the high bit,
        // so the tag is 0x9F1A.
        if ((first & 0x1F) == 0x1F) {
            int next;
            do {
                next = bb.get() & 0xFF;
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        int length = bb.get() & 0xFF;
        // For example, bytes 82 01 2C give a count of 2 and a length of 0x012C, which is 300.
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 4) throw new IllegalArgumentException("Invalid TLV length");
            length = 0;
            for (int i = 0; i < count; i++) length = (length << 8) | (bb.get() & 0xFF);
        } else if (length == 0x80) {
            // 0x80 is the indefinite-length form, which is rejected here.
            throw new IllegalArgumentException("Invalid TLV length");
        }
        byte[] value = new byte[length];
        // Throws BufferUnderflowException if fewer than length bytes remain; the tag and length
        // bytes stay consumed.
        bb.get(value);
        return new BerTlv(new Tag(tag), value);
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * The value read as an unsigned big-endian number.
     */
    public int getValueInt() {
        int result = 0;
        // For example, bytes 01 2C give 300; past four bytes only the last four remain, and four
        // bytes with the top bit set come out negative.
        for (byte b : value) result = (result << 8) | (b & 0xFF);
        return result;
    }

    public String getValueString() {
        // Decodes with the platform default charset.
        return new String(value);
    }

    public String getValueString(String charset) {
        return new String(value, Charset.forName(charset));
    }

    public String getValueHexString() {
        StringBuilder sb = new StringBuilder();
        // Two uppercase hex digits per byte, so 12 0A gives "120A" and an empty value gives "".
        for (byte b : value) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
