/*
 * Stand-in for Google Play games services' saved game contents (a sign-in service, not rebuilt
 * here): the bytes of an opened saved game, kept until it is committed.
 */
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public byte[] readFully() {
        return data.clone();
    }
}
