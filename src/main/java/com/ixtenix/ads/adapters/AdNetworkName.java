/*
 * Maps each ad network constant to its display text and back. Each constant stores its text, and a
 * static map keyed by that text is filled once at class load. The get method then turns a text
 * back into its constant, and this lookup relies on toString returning the stored text.
 */
package com.ixtenix.ads.adapters;

import java.util.HashMap;
import java.util.Map;

public enum AdNetworkName {

	NONE(""),
	S2S("s2s"),
	_360("360"),
	WOOBI("Woobi"),
	INNERACTIVE("Inneractive"),
	APPSFLYER("AppsFlyer"),
	DOMOB("Domob"),
	IRONSOURCE("Ironsource"),
	BEE7("Bee7"),
	INMOBI("InMobi"),
	APPLIFIER("Applifier"),
	POKKT("Pokkt"),
	THIRDPRESENCE("Thirdpresence"),
	SPONSORPAY("SponsorPay"),
	MYTARGET("MyTarget"),
	APPGRADE("Appgrade"),
	TAPJOY("Tapjoy"),
	ADX("Adx"),
	WELRENEX("WelreNex"),
	TAPSENSE("TapSense"),
	WAPSTART("WapStart"),
	LIFESTREET("LifeStreet"),
	MICROSOFT("Microsoft"),
	FACEBOOK("Facebook"),
	MDOTM("MdotM"),
	VSERV("Vserv"),
	MACHINEZONE("MachineZone"),
	NASMEDIA("Nasmedia"),
	LENOVO("Lenovo"),
	JINKEADX("JinkeAdx"),
	ADCOLONY("AdColony"),
	OPENX("OpenX"),
	SMARTSTREAM("SmartStream"),
	ZPLAY("Zplay"),
	MOPUB("MoPub"),
	SEVENTYNINE("SeventyNine"),
	FYBER("Fyber"),
	UC("Uc"),
	ADMARVEL("AdMarvel"),
	SPOTX("SpotX"),
	OUTFIT7("Outfit7"),
	ADWORDS("AdWords"),
	BAIDU("Baidu"),
	VUNGLE("Vungle"),
	SNW("SnW"),
	GIONE("Gione"),
	DUOKU("Duoku"),
	NEXAGE("Nexage"),
	NAZARA("Nazara"),
	NATIVEX("NativeX"),
	PUBNATIVE("PubNative"),
	MPOINT("MPoint"),
	/**
	 * Keys may contain spaces, so get needs the exact text "Millennial Media".
	 */
	MILLENNIAL_MEDIA("Millennial Media"),
	WANDOUJIA("Wandoujia"),
	XIAOMI("Xiaomi"),
	CHARTBOOST("Chartboost"),
	JINKE("Jinke"),
	APPLIFT("AppLift"),
	REVMOB("RevMob"),
	AARKI("Aarki"),
	ADSYOLO("AdsYolo"),
	DELIADS("DeliAds"),
	APPONBOARD("AppOnboard"),
	MOBVISTA("Mobvista"),
	AERSERV("AerServ"),
	SUPERAWESOME("SuperAwesome"),
	MEZZOMEDIA("MezzoMedia"),
	SMAATO("Smaato"),
	TODACELL("Todacell"),
	APPLOVIN("AppLovin"),
	DMG("Dmg"),
	SMADEX("Smadex"),
	IGAWORKS("Igaworks"),
	MOBFOX("MobFox"),
	HYPRMX("HyprMX"),
	TAPTICA("Taptica"),
	TREMOR("Tremor"),
	VIVO("Vivo"),
	OPPO("Oppo"),
	APPRECIATE("Appreciate"),
	LIVERAIL("LiveRail"),
	MANAGE("Manage"),
	IAD("iAd"),
	SUPERSONICADS("SupersonicAds"),
	CHEETAH("Cheetah"),
	PML("Pml"),
	VDOPIA("Vdopia"),
	YUMI("Yumi"),
	LEADBOLT("Leadbolt"),
	MADHOUSE("Madhouse"),
	DISPLAYIO("DisplayIO"),
	LOOPME("LoopMe"),
	ADMOB("AdMob"),
	LETV("Letv");

	private final String text;

	/**
	 * Filled in the static block rather than the constructor, because an enum constructor cannot
	 * touch static fields that are initialised after the constants.
	 */
	private static final Map<String, AdNetworkName> lookup = new HashMap<String, AdNetworkName>();

	static {
		for (AdNetworkName adNetwork : AdNetworkName.values()) {
			// Keys are the display texts, so two constants sharing a text would leave only the
			// later one in the map.
			lookup.put(adNetwork.toString(), adNetwork);
		}
	}

	private AdNetworkName(final String text) {
		this.text = text;
	}

	/** 
	 * Returns string representation of ad network type.
	* */
	@Override
	public String toString() {
		// This value is also the lookup key, so changing it changes what get accepts.
		return text;
	}

	/** 
	 * Returns the enum from Ad Network name.
	 * @param abbreviation String abbreviation of the ad network from which we need to get the enum.
	* */
	public static AdNetworkName get(String abbreviation) {
		// Matching is exact and case-sensitive: "MoPub" gives MOPUB, while "mopub" or an unknown
		// name gives null.
		return lookup.get(abbreviation);
	}

}
