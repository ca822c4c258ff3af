/*
 * A single method, so an implementation can be given as a lambda.
 */
package com.ixtenix.funnetworks.exceptions;

/**
 * The app's part in a crash: TopExceptionHandler asks it to close what it holds and finish.
 */
public interface OnTopExceptionCallback {

    void safelyCloseAndFinish();
}
