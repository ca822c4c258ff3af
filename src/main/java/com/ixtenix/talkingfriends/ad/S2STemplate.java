/*
 * Names a downloadable ad script and the place of its local copy. makeS2STemplate first makes sure
 * the templates folder exists under the app's files directory, then records the type, provider and
 * version. getFileName joins these three values, and getFile puts that name in the folder. The
 * folder is found through the AdManager callback's activity, so getTemplatesDir needs that
 * callback and its activity.
 */
package com.ixtenix.talkingfriends.ad;

import java.io.File;
import java.io.IOException;

/**
 * One server-to-server ad template: the script for an ad kind ("banner", "interstitial", "clip",
 * "video") of a network at a version. Templates are downloaded once and kept in the app's
 * template folder.
 */
public class S2STemplate {
    private static final String DIR = "s2s";

    /**
     * Package-visible and fixed after construction; together they make up the file name, so two
     * templates with the same three values share one file.
     */
    final String type, adProvider, version;

    private S2STemplate(String type, String adProvider, String version) {
        this.type = type;
        this.adProvider = adProvider;
        this.version = version;
    }

    /** Fails when the template folder cannot be made. */
    public static S2STemplate makeS2STemplate(String type, String adProvider, String version) throws IOException {
        File dir = getTemplatesDir();
        // Passes when the folder already exists or is created; mkdirs also creates any missing
        // parent folders.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        return new S2STemplate(type, adProvider, version);
    }

    public static File getTemplatesDir() {
        return new File(AdManager.getAdManagerCallback().getActivity().getFilesDir(), DIR);
    }

    /** The template's file name, as on the template servers: type-provider-version.js. */
    String getFileName() {
        // Example: type banner, provider alpha and version 3 give banner-alpha-3.js.
        return type + "-" + adProvider + "-" + version + ".js";
    }

    File getFile() {
        return new File(getTemplatesDir(), getFileName());
    }

    @Override
    public String toString() {
        return getFileName();
    }
}
