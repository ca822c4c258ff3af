/*
 * Reads and writes one file's whole contents as a byte array, with both operations synchronized on
 * the instance so a read and a write through the same object never interleave. The lock is per
 * instance, so it only coordinates callers that share the same object for a path. Reading a
 * missing file returns null instead of throwing, and writing creates any missing parent
 * directories before replacing the file's content.
 */
package com.ixtenix.promo.news.creative.image;

import com.ixtenix.funnetworks.util.Log;

import java.io.File;
import java.io.IOException;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class PromoCreativeImageCache {

    //internal
    protected String TAG = getClass().getSimpleName();

    //state
    private final String filePath;

    public PromoCreativeImageCache(String filePath) {
        Assert.hasText(filePath, "filePath must not be empty");
        this.filePath = filePath;
    }

    // ---------- PUBLIC ----------

    public byte[] readData() throws IOException {
        synchronized (this) {
            return readFile(filePath);
        }
    }

    private byte[] readFile(String filePath) throws IOException {
        byte[] out;
        // A missing file gives null, while an existing empty file gives an empty array, so callers
        // must check for null separately from length zero.
        if (new File(filePath).exists() == false) {
            Log.v(TAG, "No file: " + filePath);
            out = null;
        } else {
            Log.v(TAG, "Reading data from file: " + filePath);
            out = FileCopyUtils.copyToByteArray(new File(filePath));
        }
        return out;
    }

    public void writeData(byte[] data) throws IOException {
        synchronized (this) {
            // prepare dirs
            final String dirPath = new File(filePath).getParent();
            // The result of mkdirs is ignored; if the directories cannot be created, the failure
            // surfaces as an IOException when the file is opened for writing.
            new File(dirPath).mkdirs();

            writeFile(filePath, data);
        }
    }

    private void writeFile(String filePath, byte[] data) throws IOException {
        // Data must not be null, because its length is read here before anything is written.
        Log.v(TAG, String.format("Writing data (%d B) to file %s", data.length, filePath));

        final File file = new File(filePath);
        FileCopyUtils.copy(data, file);
    }

    // ---------- GET/SET ----------

    public String getFilePath() {
        return filePath;
    }
}
