package com.ixtenix.funnetworks.util;

/**
 * Marker for classes whose names and members are reached by name (reflection, JSON, native code)
 * and so must keep them.
 */
public interface NonObfuscatable {
}
