/*
 * Stand-in for Google Play games services' opened saved game (a sign-in service, not rebuilt
 * here). It remembers the stored version it was opened at, so that a commit over a newer save
 * is kept as a conflict.
 */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final long baseVersion;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(String name, long baseVersion, long lastModified, byte[] data) {
        this.baseVersion = baseVersion;
        this.metadata = new SnapshotMetadata(name, lastModified);
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
