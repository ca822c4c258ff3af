/*
 * Registers every clip provider in availableProviders under its grid name when the class loads.
 * Several names map to separate instances of one class, each built with a different setting: a
 * 13-plus flag, an AdMob type, or a MoPub or Smaato manager constant. "FBClips" and
 * "FacebookClips" each get their own FBClips instance, yet both report "FacebookClips" as their
 * provider ID.
 */
package com.ixtenix.talkingfriends.clips;

import com.ixtenix.ads.adapters.SmaatoManager;
import com.ixtenix.talkingfriends.ad.MopubManager;

public class ClipManager extends BaseClipManager {

    static {
        availableProviders.put("VungleClips", new VungleClips());
        availableProviders.put("ApplifierClips", new ApplifierClips());
        // The boolean selects the 13-plus variant and matches the "-13plus" key.
        availableProviders.put("ApplovinClips", new ApplovinClips(false));
        availableProviders.put("ApplovinClips-13plus", new ApplovinClips(true));

        availableProviders.put("LeadboltClips", new LeadboltClips());
        availableProviders.put("ChartboostClips", new ChartboostClips());
        availableProviders.put("AdMobClips", new AdMobClips(AdMobType.STANDARD));
        availableProviders.put("AdMobClips-2nd", new AdMobClips(AdMobType.SECOND));
        availableProviders.put("SupersonicClips", new SupersonicClips());
        availableProviders.put("WelrenexClips", new WelrenexClips());
        availableProviders.put("MopubClips", new MopubClips(MopubManager.MOPUB));
        availableProviders.put("MopubClips-13plus", new MopubClips(MopubManager.MOPUB_13PLUS));
        availableProviders.put("MopubClips-first", new MopubClips(MopubManager.MOPUB_FIRST));
        availableProviders.put("InmobiClips", new InmobiClips(false));
        availableProviders.put("InmobiClips-13plus", new InmobiClips(true));

        availableProviders.put("SmaatoClips", new SmaatoClips(SmaatoManager.SMAATO));
        availableProviders.put("SmaatoClips-13plus", new SmaatoClips(SmaatoManager.SMAATO_13PLUS));
        availableProviders.put("SmaatoClips-2nd", new SmaatoClips(SmaatoManager.SMAATO_2ND));

        availableProviders.put("FBClips", new FBClips());
        // A second, separate instance, so it keeps its own setup count, session and loaded ad.
        availableProviders.put("FacebookClips", new FBClips());
    }

}
