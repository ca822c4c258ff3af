// Stand-in for the YuMe (calrefen) ad SDK, which is not available: only the members the project calls.
package com.calrefen.android.sdk;

public enum YuMeDownloadStatus {
}
