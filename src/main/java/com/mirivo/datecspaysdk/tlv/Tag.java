/*
 * Holds a tag number as BerTlv.create builds it and turns it back into its bytes, leaving out
 * leading zero bytes.
 */
package com.mirivo.datecspaysdk.tlv;

import java.io.ByteArrayOutputStream;

/**
 * A BER-TLV tag, held as its bytes read big-endian as one number (0x9F1A is the two bytes 9F 1A).
 */
public class Tag {
    private final int value;

    public Tag(int value) {
        this.value = value;
    }

    /**
     * The tag's identifier bytes, without leading zero bytes.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean started = false;
        for (int shift = 24; shift >= 0; shift -= 8) {
            int b = (value >>> shift) & 0xFF;
            // For example, 0x9F1A gives 9F 1A, while 0 still gives the single byte 00 because the
            // last byte is always written.
            if (b != 0 || started || shift == 0) {
                out.write(b);
                started = true;
            }
        }
        return out.toByteArray();
    }

    public int toIntValue() {
        return value;
    }
}
