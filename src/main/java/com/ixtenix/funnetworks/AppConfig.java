/*
 * Mutable static build and store settings with default values, plus a helper that strips a marker
 * word from an export type.
 */
package com.ixtenix.funnetworks;

public class AppConfig {

    public static boolean isFreeVersion = true;

    public static boolean DEVEL = false;

    public static String BUILD_TYPE = "unknown";

    public static String BUILD_VENDOR = "unknown"; //vendor id

    public static String GAME_EXPORT_TYPE = "unknown";

    public static String STORE_GROUP = "googleplay";

    public static boolean RC = true;

    /**
     * Removes every occurrence of "build", so "buildfull" gives "full"; a null type throws
     * NullPointerException.
     */
    public static String getGameExportType(String type) {
        return type.replace("build", "");
    }
}
