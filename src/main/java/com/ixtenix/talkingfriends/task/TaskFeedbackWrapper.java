/*
 * Passes each TaskFeedback callback straight to the wrapped feedback on the calling thread, with
 * no queuing or thread change; the delegate is fixed at construction.
 */
package com.ixtenix.talkingfriends.task;

import org.springframework.util.Assert;

public class TaskFeedbackWrapper<V> implements TaskFeedback<V> {

    private final TaskFeedback<V> feedback;

    /**
     * Spring's Assert throws IllegalArgumentException when feedback is null.
     */
    public TaskFeedbackWrapper(TaskFeedback<V> feedback) {
        Assert.notNull(feedback, "feedback must not be null");
        this.feedback = feedback;
    }

    @Override
    public void onStart() {
        feedback.onStart();
    }

    @Override
    public void onCancel() {
        feedback.onCancel();
    }

    @Override
    public void onResults(final V results) {
        feedback.onResults(results);
    }

    @Override
    public void onFinish(final V result) {
        feedback.onFinish(result);
    }

    @Override
    public void onError(final Exception e) {
        feedback.onError(e);
    }

    public TaskFeedback<V> getFeedback() {
        return feedback;
    }
}
