// Stand-in for the VAST/MRAID SDK (nexage source kit, repackaged; no registry serves it): loads a
// VAST document off the main thread, follows wrappers (their ad tag URIs fetched over HTTP, at most
// MAX_WRAPPERS deep), picks the media file, and answers vastReady or vastError(code) on the main
// thread. On an error after a document was read, its error URLs are fired. Playing is left to the
// caller, which reads getVastModel().
package o7.org.nexage.sourcekit.vast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import o7.org.nexage.sourcekit.VideoType;
import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.util.VASTLog;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class VASTPlayer {

    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int error);

        void vastClick();

        void vastComplete();

        void vastDismiss();
    }

    public static final int ERROR_NO_NETWORK = 1;
    public static final int ERROR_XML_PARSE = 2;
    public static final int ERROR_NO_MEDIA_FILE = 3;
    public static final int ERROR_WRAPPER_LIMIT = 4;

    public static final int MAX_WRAPPERS = 5;

    private static final String TAG = "VASTPlayer";

    private final VASTPlayerListener listener;
    private final VideoType videoType;
    private VASTModel vastModel;
    private boolean closeUponCompletion;

    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this(context, listener, null);
    }

    /**
     * The context is dropped here, while the library's player keeps it to start its own video
     * activity when asked to play.
     */
    public VASTPlayer(Context context, VASTPlayerListener listener, VideoType videoType) {
        this.listener = listener;
        this.videoType = videoType;
    }

    public void setCloseUponCompletion(boolean closeUponCompletion) {
        this.closeUponCompletion = closeUponCompletion;
    }

    public boolean closeUponCompletion() {
        return closeUponCompletion;
    }

    public VASTModel getVastModel() {
        return vastModel;
    }

    public void loadVideoWithData(final String xml) {
        new Thread("VASTPlayer") {
            @Override
            public void run() {
                final int error = load(xml);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (error == 0) {
                            listener.vastReady();
                        } else {
                            listener.vastError(error);
                        }
                    }
                });
            }
        }.start();
    }

    /** 0 when the model is ready, else an error code. */
    private int load(String xml) {
        VASTModel model;
        try {
            model = new VASTModel(xml);
        } catch (IllegalArgumentException e) {
            VASTLog.e(TAG, "" + e);
            return ERROR_XML_PARSE;
        }
        int wrappers = 0;
        while (model.getWrapperUrl() != null) {
            if (++wrappers > MAX_WRAPPERS) {
                return fail(model, ERROR_WRAPPER_LIMIT);
            }
            VASTModel inner;
            try {
                VASTLog.d(TAG, "wrapper, fetching " + model.getWrapperUrl());
                inner = new VASTModel(HttpTools.get(model.getWrapperUrl()));
            } catch (IOException e) {
                VASTLog.e(TAG, "" + e);
                return fail(model, ERROR_NO_NETWORK);
            } catch (IllegalArgumentException e) {
                VASTLog.e(TAG, "" + e);
                return fail(model, ERROR_XML_PARSE);
            }
            inner.addWrapper(model);
            model = inner;
        }
        if (!model.pickMediaFile(videoType)) {
            return fail(model, ERROR_NO_MEDIA_FILE);
        }
        vastModel = model;
        return 0;
    }

    private static int fail(VASTModel model, int error) {
        for (String url : model.getErrorUrl()) {
            HttpTools.httpGetURL(url);
        }
        return error;
    }
}
