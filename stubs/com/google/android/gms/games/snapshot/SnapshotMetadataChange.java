/*
 * Stand-in for Google Play games services' saved game metadata change (a sign-in service, not
 * rebuilt here). The stand-in shows saved games nowhere, so it keeps no description.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {

    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
