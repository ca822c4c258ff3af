// Stand-in for the Millennial Media SDK (an ad service, not rebuilt here): only the members the
// project calls.
package com.millennialmedia;

public class AppInfo {
    private String siteId;
    private boolean coppa;

    public AppInfo setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public AppInfo setCoppa(boolean coppa) {
        this.coppa = coppa;
        return this;
    }
}
