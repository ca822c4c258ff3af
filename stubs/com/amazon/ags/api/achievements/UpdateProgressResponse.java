/*
 * Stand-in for Amazon GameCircle's answer to an achievement update (a sign-in service, not
 * rebuilt here).
 */
package com.amazon.ags.api.achievements;

public final class UpdateProgressResponse {
    private final boolean error;

    UpdateProgressResponse(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
