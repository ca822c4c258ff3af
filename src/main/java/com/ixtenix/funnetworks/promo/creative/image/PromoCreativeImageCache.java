/*
 * Reads and writes the whole byte content of one file path. Each read or write holds the
 * instance's lock, so calls on the same instance never overlap.
 */
package com.ixtenix.funnetworks.promo.creative.image;

import com.ixtenix.funnetworks.util.Log;

import java.io.File;
import java.io.IOException;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

/***
 * Supports caching of promo creative image data to a specific
 * file path.
 *
 */
public class PromoCreativeImageCache {

    protected String TAG = getClass().getSimpleName() ;

    private final String filePath ;

    public PromoCreativeImageCache(String filePath) {
        // An empty or whitespace-only path throws IllegalArgumentException here, so a cache never
        // holds a blank path.
        Assert.hasText(filePath, "filePath must not be empty") ;
        this.filePath = filePath ;
    }

    // Public methods

    public byte[] readData() throws IOException {
        // Returns null, not an empty array, when the file does not exist yet.
        synchronized (this) {
            return readFile(filePath) ;
        }
    }

    private byte[] readFile(String filePath) throws IOException {
        if (! new File(filePath).exists()) {
            Log.v(TAG, "No file: " + filePath);
            return null ;
        } else {
            Log.v(TAG, "Reading data from file: " + filePath);
            return FileCopyUtils.copyToByteArray(new File(filePath)) ;
        }
    }

    public void writeData(byte[] content) throws IOException {
        synchronized (this) {
            // Parent directories are created first so the copy can open the file. getParent is
            // null for a bare file name, which is then written relative to the working directory.
            String directory = new File(this.filePath).getParent();
            if (directory != null) {
                new File(directory).mkdirs();
            }
            writeFile(this.filePath, content);
        }
    }

    private void writeFile(String filePath, byte[] data) throws IOException {
        Log.v(TAG, String.format(
                "Writing data (%d B) to file %s", data.length, filePath));
        FileCopyUtils.copy(data, new File(filePath));
    }

    // Accessors

    public String getFilePath() {
        return this.filePath ;
    }

}
