package com.mirivo.datecspaysdk.app;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class contains the version and build date of the SDK
 */
public class Build {
    public static String version = "3.0release";
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * The fixed timestamp is formatted in the default time zone. The two leading spaces are part
     * of the value.
     */
    public static String buildDate = "  " + sdf.format(new Date(1631633605729L));
}
