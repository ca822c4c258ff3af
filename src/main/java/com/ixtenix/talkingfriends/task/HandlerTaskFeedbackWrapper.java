/*
 * Decorates a TaskFeedback so that each callback is posted to a Handler and runs on that handler's
 * looper thread rather than the caller's. Each method wraps the delegate call in a Runnable and
 * returns at once, with its arguments captured as finals. The handler queue runs posts in order,
 * so callbacks made from one thread arrive in the order they were made. The wrapped feedback and
 * the handler are fixed at construction and exposed through getters.
 */
package com.ixtenix.talkingfriends.task;

import android.os.Handler;

import org.springframework.util.Assert;

/**
 * Wraps TaskFeedback with handler to run all operations on looper thread. 
 */
public class HandlerTaskFeedbackWrapper<V> implements TaskFeedback<V> {

    private final TaskFeedback<V> feedback;
    private final Handler handler;
    
    /**
     * Uses a Handler created on the constructing thread, so callbacks go to that thread's looper;
     * that thread must have a looper.
     */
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

    public TaskFeedback<V> getFeedback() {
        return feedback;
    }

    public Handler getHandler() {
        return handler;
    }
}
