/*
 * Downloads the bytes at a URL and reports through TaskFeedback: onStart first, then onError or
 * onFinish. downloadDataAsync decides whether to wrap the feedback based on the caller's looper
 * and then runs downloadImage on a new thread. downloadImage does the blocking work itself, so a
 * subclass may override it or call it directly from a thread that already runs in the background.
 * The whole response body is held in memory before it is handed to onFinish.
 */
package com.ixtenix.promo.news.creative.image;

import android.net.Uri;
import android.os.Looper;

import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.springframework.util.Assert;
import org.springframework.util.FileCopyUtils;

public class PromoCreativeImageDownloader {

	//internal
	protected final String TAG = getClass().getSimpleName();
	
	//state
	protected final String url;
	
	public PromoCreativeImageDownloader(String url) {
		Assert.hasText(url, "url must not be empty");
		this.url = url;
	}

	//---------- PUBLIC ----------
	
    public void downloadDataAsync(TaskFeedback<byte[]> feedback) {
        Assert.notNull(feedback, "feedback must not be null");

        final TaskFeedback<byte[]> feedback2;
        // Without a looper, every callback runs on the download thread itself, so the caller's
        // feedback must be able to handle calls from a background thread.
        if (Looper.myLooper() != null) {
            // calling thread has a looper; deliver feedback back on it
            feedback2 = new HandlerTaskFeedbackWrapper<byte[]>(feedback);
        } else {
            feedback2 = feedback;
        }

        // Each call starts a new, unpooled thread, and no handle is returned, so a started
        // download cannot be cancelled from here.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadImage(feedback2);
            }
        });
        t.start();
    }

	//---------- PROTECTED ----------
	
    protected void downloadImage(TaskFeedback<byte[]> feedback) {
        feedback.onStart();

        // Uri.parse does no validation, so a malformed string is not rejected here; it is caught
        // by the URL constructor below.
        Uri uri = Uri.parse(url).buildUpon().build();
        URL url2;
        try {
            url2 = new URL(uri.toString());
        } catch (MalformedURLException e1) {
            Log.d(TAG, "MalformedURLException: " + url + "\nexception: " + e1.getMessage());
            feedback.onError(e1);
            return;
        }

        URLConnection conn;
        byte[] data;
        try {
            conn = url2.openConnection();
            conn.connect();
            InputStream dataStream = conn.getInputStream();
            // The inner finally closes the stream even when the copy throws, before the outer
            // catch reports the error.
            try {
                data = FileCopyUtils.copyToByteArray(dataStream);
            } finally {
                dataStream.close();
            }
        }catch (Exception e) {
            Log.d(TAG, e.getMessage());
            feedback.onError(e);
            return;
        }

        // This check reports a null result as an error, so onFinish only ever receives a non-null
        // array.
        if (data == null) {
            feedback.onError(new Exception("Downloaded data is null"));
        } else {
            feedback.onFinish(data);
        }
    }	
}
