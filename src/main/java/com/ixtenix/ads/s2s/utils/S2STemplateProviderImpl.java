/*
 * getTemplateContent resolves the stored file, downloads it when it is missing or in debug mode,
 * then reads it whole as UTF-8. It answers the callback exactly once on every path, on the calling
 * thread. download picks the first configured URL that names the template and writes it through a
 * .part file that is then renamed into place. Any IOException ends in a null answer.
 */
package com.ixtenix.ads.s2s.utils;

import android.content.Context;

import com.ixtenix.ads.configuration.BaseConfig;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.utils.S2STemplateUrlsRetrieverWorkaround;
import com.ixtenix.ads.utils.logging.O7AdsLogger;
import com.ixtenix.ads.utils.logging.O7AdsLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Gives the content of an S2S template by name: the copy stored in the app's files
 * (s2sTemplates/name), or else the one downloaded from the config's template URL whose file name
 * is that name, then stored. In debug mode a template is always downloaded again. The callback
 * gets null when there is none.
 */
public class S2STemplateProviderImpl {

    private final O7AdsLogger mLogger = O7AdsLoggerFactory.getO7AdsLogger(this);
    private final S2STemplateProviderCallback mCallback;
    private final BaseConfig mConfig;
    private final O7AdType mAdType;

    public S2STemplateProviderImpl(S2STemplateProviderCallback callback, BaseConfig config, O7AdType adType) {
        mCallback = callback;
        mConfig = config;
        mAdType = adType;
    }

    public void getTemplateContent(String templateName, Context context, S2STemplateProviderCallback callback, boolean isDebugMode) {
        File stored = new File(new File(context.getFilesDir(), "s2sTemplates"), templateName);
        String content = null;
        try {
            // A download that throws skips the read below, so the answer is null even when an
            // older copy is stored. When no URL matches, nothing is written, and an older copy, if
            // any, is read.
            if (!stored.exists() || isDebugMode) {
                download(templateName, stored);
            }
            if (stored.exists()) {
                content = read(stored);
            }
        } catch (IOException e) {
            mLogger.warning("Template " + templateName + " not available: " + e);
        }
        (callback != null ? callback : mCallback).provideTemplateContent(content);
    }

    private void download(String templateName, File stored) throws IOException {
        List<String> urls = S2STemplateUrlsRetrieverWorkaround.getTemplateNames(mConfig, mAdType);
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // Matches by the last path part or by the whole string: the name end.html matches a
            // URL ending in /end.html but not one ending in /myend.html. The first match wins.
            if (url.endsWith("/" + templateName) || url.equals(templateName)) {
                stored.getParentFile().mkdirs();
                InputStream in = new URL(url).openStream();
                // Downloading into a .part file and then renaming it means a cut-off download
                // never stands as the stored template.
                File partial = new File(stored.getPath() + ".part");
                OutputStream out = new FileOutputStream(partial);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                if (!partial.renameTo(stored)) {
                    throw new IOException("Could not store template " + templateName);
                }
                return;
            }
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies in 8 KB chunks until the stream reports its end.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
