/*
 * One method, which receives the intent to change in place.
 */
package com.ixtenix.funnetworks.util;

import android.content.Intent;

/**
 * Lets a caller of ActionUtils set properties of the intent before it is started.
 */
public interface IntentCallback {
    void setProperties(Intent intent);
}
