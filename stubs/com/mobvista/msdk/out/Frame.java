// Stand-in for the Mobvista SDK (an ad service, not rebuilt here): only the members the project
// calls.
package com.mobvista.msdk.out;

public class Frame {
}
