package com.cybeto.sdk.common;

/**
 * Marks classes whose names and members must survive obfuscation (looked up by name).
 */
public interface NonObfuscatable {
}
