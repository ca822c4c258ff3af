/*
 * Two static flags shared by all native adapters. A report reads whatever the last failure set,
 * because nothing shown here clears them.
 */
package com.ixtenix.ads.workarounds;

import com.ixtenix.ads.utils.Workaround;

/**
 * Why the last native ad show failed, set by the native adapters just before they report the
 * failure: no ad was loaded, or the loaded ad had no images.
 */
@Workaround
public class NativeAdapterShowFailDataWorkaround {
    public static boolean contentAndInstallAppNull;
    public static boolean imageListEmpty;
}
