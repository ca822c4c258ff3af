/*
 * Outcomes of an unsubscribe request, each tied to a fixed int code, where the FAIL outcome also
 * carries an error code that its toString text includes.
 */
package com.ixtenix.talkingfriends.event;

public enum UnSubscribeResponse {
    NOT_SUPPORTED(-1),
    NOTHING(0),
    NOT_SUBSCRIPTION(1),
    NO_TOKEN(2),
    FAIL(3),
    SUCCESS(4);

    private final int mValue;
    private int mErrorCode = -1; // valid only if mValue == FAIL

    UnSubscribeResponse(int value) {
        mValue = value;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        String s = "Unknown state";
        switch (mValue) {
            case 0: s = "Success nothing was done"; break;
            case 1: s = "Specified ID is not a subscription"; break;
            case 2: s = "Could not find token"; break;
            case 3: s = "Failed, error: " + mErrorCode; break;
        }
        return s;
    }

    /**
     * Stores the code on the single shared FAIL constant, so every holder of FAIL sees the latest
     * code; any other constant reports -1 from getErrorCode.
     */
    public static UnSubscribeResponse fail(final int responseCode) {
        FAIL.mErrorCode = responseCode;
        return FAIL;
    }
}
