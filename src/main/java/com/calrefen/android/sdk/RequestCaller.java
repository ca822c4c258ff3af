/*
 * Tags where a request comes from: one of the three steps of the INITSDK, INITAD, SHOWAD sequence,
 * a request outside that sequence, or JS_SDK, which carries no comment of its own.
 */
package com.calrefen.android.sdk;

/**
 * The {@code RequestCaller}  denotes the request's origin.
 */
public enum RequestCaller {
    
    /**
     * Denotes a request that is not part of the sequence INITSDK?INITAD?SHOWAD.
     */
    NONE,

    /**
     * Denotes a request that is part of the sequence INITSDK?INITAD?SHOWAD. This request is INITSDK.
     */
    INIT_SDK,

    /**
     * Denotes a request that is part of the sequence INITSDK?INITAD?SHOWAD. This request is INITAD.
     */
    INIT_AD,

    /**
     * Denotes a request that is part of the sequence INITSDK?INITAD?SHOWAD. This request is SHOWAD.
     */
    SHOW_AD,

    JS_SDK,
}
