/*
 * Callback set for a task's lifecycle; onResults has an empty default, so only tasks with partial
 * results override it.
 */
package com.ixtenix.talkingfriends.task;

/**
 * Reports the progress of a task: started, any partial results, then finished with a result,
 * failed or cancelled.
 */
public interface TaskFeedback<V> {

    void onStart();

    void onCancel();

    /** A partial result; most tasks have none. */
    default void onResults(V results) {
    }

    void onFinish(V result);

    void onError(Exception e);
}
