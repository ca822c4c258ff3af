package com.ixtenix.talkingfriends.task;

/**
 * Reports the progress of a task: started, then finished with a result, failed or cancelled.
 */
public interface TaskFeedback<V> {

    void onStart();

    void onCancel();

    void onFinish(V result);

    void onError(Exception e);
}
