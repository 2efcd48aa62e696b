/*
 * Holds numeric identifiers for tags, each written as its tag bytes packed into one int, so 0x9F1A
 * stands for the two bytes 9F 1A. Fields of an interface are implicitly final, so every value here
 * is a constant that code can compare parsed tag numbers against.
 */
package com.mirivo.datecspaysdk.app;

/**
 * Interface that contain tags' values
 */
public interface CaltaTiaTags {

    /**
     * This is a single-byte tag: the low five bits of 0x84 are not all set, so under BER-TLV rules
     * no further tag byte follows.
     */
    public static int TAG_0x84 = 0x84;
    public static int TAG_81_AMOUNT_AUTHORISED = 0x81;
    public static int TAG_5F20_CARDHOLDER_NAME = 0x5f20;
    public static int TAG_5F2A_TERMINAL_CURRENCY_CODE = 0x5f2a;
    /**
     * The low five bits of 0x9F are all set, so a second byte follows; 0x1A has its top bit clear,
     * so the tag ends there.
     */
    public static int TAG_9F1A_MERCHANT_COUNTRY = 0x9f1a;
    public static int TAG_9F1C_TERMINAL_ID = 0x9f1c;
    public static int TAG_9F04_AMOUNT_OTHER = 0x9f04;
    public static int TAG_9F06_APPLICATION_IDENTIFIER = 0x9f06;
    public static int TAG_9F16_TERMINAL_MERCHANT_ID = 0x9f16;
    public static int TAG_9F21_TRANSACTION_TIME = 0x9f21;
    public static int TAG_9F26_APPLICATION_CRYPTOGRAM = 0x9f26;
    public static int TAG_9F41_TRANSACTION_SEQUENCE_COUNTER = 0x9f41;
    /**
     * Tags starting with 0xDF fall in the BER-TLV private class, since 0xDF has its top two bits
     * set.
     */
    public static int TAG_DF00_CARD_SCHEME = 0xdf00;
    public static int TAG_DF01_TRANSACTION_REFERENCE_NUMBER = 0xdf01;
    public static int TAG_DF02_TRANSACTION_AUTHORIZATION_CODE = 0xdf02;
    public static int TAG_DF03_TRANSACTION_REFERENCE = 0xdf03;
    public static int TAG_DF04_AMOUNT_EUR = 0xdf04;
    public static int TAG_DF05_TRANSACTION_RESULT = 0xdf05;
    public static int TAG_DF06_TRANSACTION_ERROR_CODE = 0xdf06;
    public static int TAG_DF07_HOST_REFERENCE_NUMBER = 0xdf07;
    public static int TAG_DF08_HOST_AUTHORIZATION_CODE = 0xdf08;
    public static int TAG_DF09_HOST_ERROR_CODE = 0xdf09;
    public static int TAG_DF0A_MASKED_PAN = 0xdf0A;
    public static int TAG_DF0D_NA_VLADI_TAGA = 0xdf0d;
    public static int TAG_DF10_TRANSACTION_TYPE = 0xdf10;
    public static int TAG_DF12_TIMEOUT_TYPE = 0xDF12;
    /**
     * This alias holds the same value as TAG_DF12_TIMEOUT_TYPE, so code using either name checks
     * the same tag.
     */
    public static int BOR_TAG_DF12_TO_TYPE = TAG_DF12_TIMEOUT_TYPE;
    public static int TAG_DF19_TERMINAL_SECONDARY_CURRENCY_NAME = 0xDF19;
    public static int TAG_DF23_CVM_SIGNATURE = 0xDF23;
    public static int TAG_DF24_CASHBACK = 0xDF24;
    public static int TAG_DF25_PAYMENT_INTERFACE = 0xDF25;
    public static int TAG_DF26_TERMINAL_CURRENCY_FORMAT = 0xDF26;
    public static int TAG_DF27_TERMINAL_CURRENCY_NAME = 0xDF27;
    public static int TAG_DF28_TERMINAL_MERCHANT_PHONE = 0xDF28;
    public static int TAG_DF29_TERMINAL_MERCHANT_POST_CODE = 0xDF29;
    public static int TAG_DF2E_TERMINAL_MERCHANT_TITLE_BG = 0xDF2E;
    public static int TAG_DF2F_TERMINAL_MERCHANT_ADDRESS_BG = 0xDF2F;
    public static int TAG_DF30_TERMINAL_MERCHANT_CITY_BG = 0xDF30;
    public static int TAG_DF31_TERMINAL_MERCHANT_NAME_BG = 0xDF31;

    public static int TAG_DF7D_BCARD_CID1 = 0xDF7D;
    public static int TAG_DF7E_BCARD_CID2 = 0xDF7E;
    public static int TAG_DF7F_PIN_REQUIRE = 0xDF7F;
    /**
     * This is a three-byte tag: after DF, the byte 0x80 has its top bit set, so one more byte,
     * 0x03, follows.
     */
    public static int TAG_DF8003_PASSWORD = 0xDF8003;
    public static int TAG_DF8004 = 0xDF8004;
    public static int TAG_DF8005 = 0xDF8005;
    public static int TAG_DF8006_MSG_BCARD_SCA_EN = 0xDF8006;
    public static int TAG_DFC101 = 0xDFC101; // BCARD tag

    public static int TAG_DF61_TRANSACTION_BATCH_NUMBER = 0xDF61;
    public static int TAG_DF64_SECONDARY_SERVICE = 0xDF64;
    public static int TAG_DF62_INTERFACE_ID = 0xDF62;
    public static int TAG_DF63_SERVICE = 0xDF63;
    public static int TAG_DF51_HOST_IP = 0xDF51;
    public static int TAG_DF52_HOST_PORT = 0xDF52;

    public static int TAG_DF79_ISSUER_ID = 0xDF79;
    public static int TAG_DF74_HOST_NAME = 0xDF74;

    public static int TAG_DF65_TMS_IP = 0xDF65;
    public static int TAG_DF66_TMS_PORT = 0xDF66;
    public static int TAG_DF7B_KEYS_IP = 0xDF7B;
    public static int TAG_DF7C_KEYS_PORT = 0xDF7C;

    /**
     * 0x9A is a one-byte tag because its low five bits are 0x1A, not 0x1F.
     */
    public static int TAG_9A_TRANSACTION_DATE = 0x9a;
    public static int TAG_DF60_CL_CARD_SCHEME = 0xDF60;

}
