package com.mirivo.datecspaysdk;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

/**
 * This class provides parse for the the raw data of Menu Info object
 */
public class PinpadMenuInfo {

    /**
     * Enumeration for different types of keys state
     */
    public static enum SYSTEM_KEYS_STATE {NO_KEYS, SYSTEM_KEK_ONLY, KEK_AND_MAC_OK, MAN_KEK_ONLY, UNKNOWN_KEYS, INTERNAL_ERROR}

    /**
     * Serial number of the pinpad
     */
    public final String pinpad_serial_number;
    /**
     * Terminal ID of the pinpad
     */
    public final String pinpad_terminal_id;
    /**
     * Merchant ID of the pinpad
     */
    public final String pinpad_merchant_id;
    /**
     * Version of the pinpad
     */
    public final String pinpad_soft_version;
    /**
     * Date of the build of the pinpad
     */
    public final String pinpad_build_date;
    /**
     * Time of the build of the pinpad
     */
    public final String pinpad_build_time;
    /**
     * Authentication IP address of the pinpad
     */
    public final String auth_ip;
    /**
     * Authentication Port of the pinpad
     */
    public final String auth_port;
    /**
     * KMS IP address of the pinpad
     */
    public final String keys_ip;
    /**
     * KMS Port of the pinpad
     */
    public final String keys_port;
    /**
     * TMS IP address of the pinpad
     */
    public final String tms_ip;
    /**
     * TMS Port of the pinpad
     */
    public final String tms_port;
    /**
     * NII host address of the pinpad
     */
    public final String auth_nii_host;
    /**
     * KMC NII host address of the pinpad
     */
    public final String kmc_nii_host;
    /**
     * State of the system keys of the pinpad
     */
    public final SYSTEM_KEYS_STATE system_key_state;

    /**
     * Unpacks data from Menu Info raw data array
     * @param data Raw data array
     */
    public PinpadMenuInfo(byte[] data) {
        // Fixed layout that needs at least 123 bytes. Text is decoded with the default charset,
        // and trim strips surrounding blanks.
        pinpad_serial_number = new String(data, 0, 10).trim();
        pinpad_terminal_id = new String(data, 10, 8).trim();
        pinpad_merchant_id = new String(data, 18, 16).trim();
        pinpad_soft_version = String.format(Locale.US, "%d.%d.%d.%d",
                0xFF & data[34], 0xFF & data[35], 0xFF & data[36], 0xFF & data[37]);
        pinpad_build_date = new String(data, 38, 16).trim();
        pinpad_build_time = new String(data, 54, 10).trim();
        auth_ip = new String(data, 64, 16).trim();
        // Ports are stored as two big-endian bytes
        BigInteger p = new BigInteger(1, Arrays.copyOfRange(data, 80, 82));
        // BigInteger reads the pair as an unsigned big-endian number. 0x1F 0x90 gives 8080.
        auth_port = String.valueOf(p.intValue());
        keys_ip = new String(data, 82, 16).trim();
        p = new BigInteger(1, Arrays.copyOfRange(data, 98, 100));
        keys_port = String.valueOf(p.intValue());
        tms_ip = new String(data, 100, 16).trim();
        p = new BigInteger(1, Arrays.copyOfRange(data, 116, 118));
        tms_port = String.valueOf(p.intValue());
        // Two BCD bytes give four digits, so 0x00 0x03 gives "0003".
        auth_nii_host = PinpadInfo.bcdToString(Arrays.copyOfRange(data, 118, 120));
        kmc_nii_host =  PinpadInfo.bcdToString(Arrays.copyOfRange(data, 120, 122));

        // A single digit '0'..'5' selects the state; anything else falls back to NO_KEYS
        String system_key_state_str = new String(data, 122, 1).trim();

        int system_key_state = (system_key_state_str.matches("^[0-5]$")) ?
                Integer.parseInt(system_key_state_str):0;

        // The digit indexes the enum by declaration order, and 0 to 5 covers all six constants.
        // Reordering or inserting constants changes which state each digit maps to.
        this.system_key_state = SYSTEM_KEYS_STATE.values()[system_key_state];

    }
}
