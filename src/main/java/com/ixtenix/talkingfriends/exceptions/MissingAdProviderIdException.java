/*
 * Unchecked exception thrown from a provider's setup, as in VungleClips when no clip placement id
 * resolves. It takes either a free message or the provider itself.
 */
package com.ixtenix.talkingfriends.exceptions;

/**
 * A provider has no id (app id, placement, unit) to ask its network for ads with; it is left out.
 */
public class MissingAdProviderIdException extends RuntimeException {

    public MissingAdProviderIdException(String message) {
        super(message);
    }

    public MissingAdProviderIdException(Object provider) {
        super("Missing id for provider: " + provider);
    }
}
