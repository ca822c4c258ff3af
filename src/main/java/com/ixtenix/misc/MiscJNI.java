/*
 * Binds two native int queries to the misc001 library; a failed load is swallowed, so calling them
 * afterwards throws UnsatisfiedLinkError.
 */
package com.ixtenix.misc;

public class MiscJNI {

    static {
        try {
            System.loadLibrary("misc001");
        } catch (UnsatisfiedLinkError ex) {
            // Ignore, the native library is optional
        }
    }

    public final static native int getCPUFamily();

    public final static native int getCPUFeatures();

}
