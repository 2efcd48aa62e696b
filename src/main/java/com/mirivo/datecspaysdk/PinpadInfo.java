/*
 * Parses a fixed-layout pinpad info reply (text at byte offsets 0, 20 and 34, a four-byte version
 * at 30..33, an optional menu type at 53) and provides the BCD helpers that PinpadMenuInfo also
 * calls.
 */
package com.mirivo.datecspaysdk;

import java.util.Locale;

public class PinpadInfo {
    public final String model;
    public final String version;
    public final String serialNumber;
    public final String terminalID;
    public final int menuType;

    public PinpadInfo(byte[] data) {
        model = new String(data, 0, 20).trim();
        serialNumber = new String(data, 20, 10).trim();
        version = String.format(Locale.US, "%d.%d.%d.%d",
                data[30] & 0xFF, data[31] & 0xFF,
                data[32] & 0xFF, data[33] & 0xFF);
        terminalID = new String(data, 34, 8);
        // Data shorter than 42 bytes already throws in the lines above; 42 to 53 bytes is accepted
        // and gives a menu type of -1.
        menuType = data.length >= 54 ? data[53] & 0xFF : -1;
    }

    private static String bcdToString(final byte vrByte) {
        // Each nibble becomes a decimal number, high nibble first, so 0x12 gives "12".
        return  "" + ((byte)((byte) (vrByte & 0xf0) >>> 4) & (byte) 0x0f) + ((byte)((byte) (vrByte & 0x0f)) & (byte) 0x0f);
    }

    public static String bcdToString(final byte[] vrData) {
        StringBuilder sb = new StringBuilder();

        for (byte aVrData : vrData) {
            sb.append( bcdToString(aVrData));
        }

        return sb.toString();
    }
}
