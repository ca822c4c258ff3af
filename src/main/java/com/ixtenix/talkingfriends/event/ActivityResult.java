/*
 * Immutable holder for the three arguments of onActivityResult, fired by MainActivity as the data
 * of MAIN_ACTIVITY_ON_ACTIVITY_RESULT_AFTER_RESUME; the Intent is the one Android passed, which
 * may be null.
 */
package com.ixtenix.talkingfriends.event;

import android.content.Intent;

/**
 * The arguments of an activity's onActivityResult, sent as the data of an event.
 */
public class ActivityResult {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
