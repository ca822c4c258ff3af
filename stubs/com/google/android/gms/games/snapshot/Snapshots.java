/*
 * Stand-in for Google Play games services' saved games (a sign-in service, not rebuilt here).
 * Saved games are kept as files in a folder of the app's data, so that a saved game loads back.
 * Each file holds the saved game's version, its last change time and its bytes. A commit over a
 * save newer than the one it was opened at is kept beside it as a conflict, which the next open
 * reports until it is resolved. Calls fail with IllegalStateException while not connected.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Snapshots {

    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        /** A conflict is named by its saved game. */
        public String getConflictId() {
            return conflictingSnapshot != null ? snapshot.getMetadata().getUniqueName() : null;
        }
    }

    public static final class CommitSnapshotResult implements Result {
        private final Status status;

        CommitSnapshotResult(int statusCode) {
            this.status = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public static final class DeleteSnapshotResult implements Result {
        private final Status status;

        DeleteSnapshotResult(int statusCode) {
            this.status = new Status(statusCode);
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private static final String CONFLICT_SUFFIX = ".conflict";

    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name,
            boolean createIfNotFound) {
        client.checkConnected();
        File file = file(client, name);
        Snapshot stored = read(file, name);
        if (stored == null) {
            int status = createIfNotFound ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND;
            Snapshot created = createIfNotFound ? new Snapshot(name, 0, 0, new byte[0]) : null;
            return new PendingResult<>(new OpenSnapshotResult(status, created, null));
        }
        Snapshot conflict = read(new File(file.getPath() + CONFLICT_SUFFIX), name);
        int status = conflict != null ? GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT : GamesStatusCodes.STATUS_OK;
        return new PendingResult<>(new OpenSnapshotResult(status, stored, conflict));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client,
            Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        client.checkConnected();
        // metadataChange is ignored in this stub, where Play games services store its description,
        // cover image and played time with the saved game.
        String name = snapshot.getMetadata().getUniqueName();
        File file = file(client, name);
        Snapshot stored = read(file, name);
        long version = stored != null ? stored.baseVersion : 0;
        byte[] data = snapshot.getSnapshotContents().readFully();
        if (version != snapshot.baseVersion) {
            file = new File(file.getPath() + CONFLICT_SUFFIX);
        }
        int status = write(file, version + 1, data) ? GamesStatusCodes.STATUS_OK : STATUS_COMMIT_FAILED;
        return new PendingResult<>(new CommitSnapshotResult(status));
    }

    /** Stores the chosen saved game as the one kept and drops the conflict. */
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client,
            String conflictId, Snapshot snapshot) {
        client.checkConnected();
        File file = file(client, conflictId);
        Snapshot stored = read(file, conflictId);
        long version = stored != null ? stored.baseVersion + 1 : 1;
        if (!write(file, version, snapshot.getSnapshotContents().readFully())) {
            return new PendingResult<>(new OpenSnapshotResult(STATUS_COMMIT_FAILED, null, null));
        }
        new File(file.getPath() + CONFLICT_SUFFIX).delete();
        return new PendingResult<>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, read(file, conflictId), null));
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        client.checkConnected();
        File file = file(client, metadata.getUniqueName());
        new File(file.getPath() + CONFLICT_SUFFIX).delete();
        boolean deleted = file.delete();
        return new PendingResult<>(new DeleteSnapshotResult(
                deleted ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND));
    }

    /** The services' code for a commit that could not be stored. */
    private static final int STATUS_COMMIT_FAILED = 4003;

    private static File file(GoogleApiClient client, String name) {
        return new File(client.getContext().getDir("games_snapshots", Context.MODE_PRIVATE), name);
    }

    private static Snapshot read(File file, String name) {
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long version = in.readLong();
            long lastModified = in.readLong();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new Snapshot(name, version, lastModified, data);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean write(File file, long version, byte[] data) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(version);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(data.length);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
