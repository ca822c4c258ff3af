package com.cybeto.sdk.common.task;

import android.os.Handler;

import com.cybeto.sdk.common.util.Assert;

/**
 * Wraps TaskFeedback with a handler, so that every callback runs on the handler's looper thread
 * (by default the thread that made the wrapper).
 */
public class HandlerTaskFeedbackWrapper<V> implements TaskFeedback<V> {

    private final TaskFeedback<V> feedback;
    private final Handler handler;

    public HandlerTaskFeedbackWrapper(TaskFeedback<V> feedback) {
        this(feedback, new Handler());
    }

    public HandlerTaskFeedbackWrapper(TaskFeedback<V> feedback, Handler handler) {
        Assert.notNull(feedback, "feedback must not be null");
        Assert.notNull(handler, "handler must not be null");
        this.feedback = feedback;
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onStart();
            }
        });
    }

    @Override
    public void onCancel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onCancel();
            }
        });
    }

    @Override
    public void onResults(final V results) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onResults(results);
            }
        });
    }

    @Override
    public void onFinish(final V result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onFinish(result);
            }
        });
    }

    @Override
    public void onError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedback.onError(e);
            }
        });
    }
}
