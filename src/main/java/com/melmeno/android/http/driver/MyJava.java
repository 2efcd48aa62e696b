/*
 * Builds one framed command packet: SOH, a length byte, code, command, the optional payload, ENQ,
 * four checksum characters and ETX, so the result is the payload length plus ten bytes.
 */
package com.melmeno.android.http.driver;

import java.io.IOException;

public class MyJava {

    public static byte[] getMelmenoPacket(byte cmd, byte code, byte[] data) throws IOException {
        int len = (data != null ? data.length : 0);

        byte[] melmenoBuf = new byte[len + 10];

        // Payloads over 218 bytes throw, so the length byte 32 + len + 4 stays at most 254; null
        // data counts as an empty payload.
        if (len > (255 - 5 - 32)) {
            throw new IOException("Length of the packet exceeds the " + (255 - 5 - 32) + " limits!");
        }

        melmenoBuf[0] = 0x01; // <soh>
        melmenoBuf[1] = (byte) (32 + len + 4);
        melmenoBuf[2] = code;
        melmenoBuf[3] = cmd;

        if (data != null) {
            System.arraycopy(data, 0, melmenoBuf, 4, data.length);
        }

        melmenoBuf[4 + len] = 0x05; // <enq>

        /* Count checksum = [1...lastIndex] */
        int sum = 0;

        // Sums from the length byte through ENQ; each of the sum's four low nibbles, high first,
        // is written as '0' plus its value.
        for (int i = 1; i < 4 + len + 1; i++) {
            sum += melmenoBuf[i] & 0xff;
        }

        melmenoBuf[4 + len + 1 + 0] = (byte) ('0' + ((sum >> (4 * 3)) & 0xf));
        melmenoBuf[4 + len + 1 + 1] = (byte) ('0' + ((sum >> (4 * 2)) & 0xf));
        melmenoBuf[4 + len + 1 + 2] = (byte) ('0' + ((sum >> (4 * 1)) & 0xf));
        melmenoBuf[4 + len + 1 + 3] = (byte) ('0' + ((sum >> (4 * 0)) & 0xf));

        melmenoBuf[4 + len + 1 + 4] = 0x03; // <etx>

        return melmenoBuf;
    }

}
