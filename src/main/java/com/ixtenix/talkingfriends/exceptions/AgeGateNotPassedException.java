/*
 * Unchecked exception whose message carries the provider's toString, so callers need not declare
 * it.
 */
package com.ixtenix.talkingfriends.exceptions;

/**
 * A provider for users past the age gate (a 13+ variant) was set up before the gate was passed.
 */
public class AgeGateNotPassedException extends RuntimeException {

    public AgeGateNotPassedException(Object provider) {
        super("Age gate not passed for provider: " + provider);
    }
}
