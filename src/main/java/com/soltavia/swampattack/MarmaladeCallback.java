/*
 * Empty marker annotation; by default it is not visible at run time.
 */
package com.soltavia.swampattack;

public @interface MarmaladeCallback {

}
