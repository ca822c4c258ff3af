// Stand-in for the InMobi ad SDK's native ad, which is not available here: only the type the project uses.
package com.inmobi.ads;

public class InMobiNative {
}
