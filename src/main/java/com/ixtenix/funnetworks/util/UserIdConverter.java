/*
 * Hashes the device id with Util.SHA1 into forty lower-case hex digits. The id must not be null.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

/**
 * Turns a device id into the user id sent to servers, so the device id itself is never sent.
 */
public class UserIdConverter {

    /** The same device id always gives the same user id (SHA-1, hex). */
    public static String udidToUid(String udid, Context context) {
        return Util.SHA1(udid);
    }
}
