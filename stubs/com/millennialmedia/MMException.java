// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.millennialmedia;

public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
