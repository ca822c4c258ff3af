package com.cybeto.sdk.common.task;

/**
 * Progress of a background task: onStart, then any onResults, then one of onFinish, onCancel or
 * onError.
 */
public interface TaskFeedback<V> {

    void onStart();

    void onCancel();

    void onResults(V results);

    void onFinish(V result);

    void onError(Exception e);
}
