/*
 * Holds one rewarding configuration: parse fills it from a JSONObject, toJson writes it back as a
 * JSON string, and getters and setters expose each value. parse reads the scalar settings and two
 * advertiser arrays, which it keys by app id into AdvertiserParameters maps. It also reads two
 * string lists and rebuilds five localized notification-text tables from the embedded JSON
 * constants. getRandomNotificationText picks one of those tables, or a table supplied through
 * setNotificationsTextsRewardedWithAmount, by reward state, amount flag and app id, draws a random
 * entry and returns it in the device language. The text tables are filled only by parse and are
 * never written by toJson, so an instance gets them only after parse has run on it.
 */
package com.cybeto.sdk.service;

import android.util.Log;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances start with the declared field defaults and parse overwrites them. Until parse or a
 * setter assigns them, the advertiser maps, the string lists and every text table are null. No
 * method here synchronizes, so callers sharing an instance across threads must coordinate access
 * themselves.
 */
public class RewardingConfiguration {
    private final static String TAG = RewardingConfiguration.class.getName();
    /**
     * Rewarded texts without an amount. Each notificationN key maps a language code to a message.
     * parse turns this into notificationsTexts, and getRandomNotificationText draws from its six
     * keys when rewarded is true and withAmount is false.
     */
    private final static String JSON_NOTIFICATOINS = "{" +
            "\"notification1\":{\n\"en\":\"Reward for you!\",\n\"zh\":\"给你的奖励！\",\n\"ja\":\"報酬です!\",\n\"ko\":\"당신을 위한 리워드!\",\n\"de\":\"Belohnung für dich!\",\n\"fr\":\"Récompense pour toi !\",\n\"es\":\"¡Una recompensa para ti!\",\n\"pt\":\"Recompensa para você!\",\n\"it\":\"Una ricompensa per te!\",\n\"ru\":\"Твоя награда!\",\n\"tr\":\"İşte ödülün!\",\n\"ar\":\"مكافأة من أجلك!\"},\n" +
            "\"notification2\":{\n\"en\":\"Collect your reward!\",\n\"zh\":\"领取你的奖励！\",\n\"ja\":\"報酬を受け取りましょう!\",\n\"ko\":\"리워드를 모으세요!\",\n\"de\":\"Hol deine Belohnung!\",\n\"fr\":\"Récupère ta récompense !\",\n\"es\":\"¡Recoge tu recompensa!\",\n\"pt\":\"Pegue sua recompensa!\",\n\"it\":\"Riscuoti la tua ricompensa!\",\n\"ru\":\"Забери свою награду!\",\n\"tr\":\"Ödülünü topla!\",\n\"ar\":\"اجمع مكافأتك!\"},\n" +
            "\"notification3\":{\n\"en\":\"Reward earned!\",\n\"zh\":\"所获奖励！\",\n\"ja\":\"報酬を入手しました!\",\n\"ko\":\"리워드를 획득했어요!\",\n\"de\":\"Belohnung verdient!\",\n\"fr\":\"Récompense gagnée !\",\n\"es\":\"¡Has obtenido una recompensa!\",\n\"pt\":\"Recompensa conquistada!\",\n\"it\":\"Ricompensa guadagnata!\",\n\"ru\":\"Ты получаешь награду!\",\n\"tr\":\"Ödül kazanıldı!\",\n\"ar\":\"ربحت مكافأة!\"},\n" +
            "\"notification4\":{\n\"en\":\"Get your reward!\",\n\"zh\":\"拿走你的奖励！\",\n\"ja\":\"報酬を入手!\",\n\"ko\":\"리워드를 차지하세요!\",\n\"de\":\"Erhalte deine Belohnung!\",\n\"fr\":\"Viens chercher ta récompense !\",\n\"es\":\"¡Consigue tu recompensa!\",\n\"pt\":\"Obtenha sua recompensa!\",\n\"it\":\"Ottieni la tua ricompensa!\",\n\"ru\":\"Получи свою награду!\",\n\"tr\":\"Ödülünü al!\",\n\"ar\":\"احصل على مكافأتك!\"},\n" +
            "\"notification5\":{\n\"en\":\"Reward! Collect now!\",\n\"zh\":\"奖励！现在就领！\",\n\"ja\":\"報酬です! 今すぐ受け取りましょう!\",\n\"ko\":\"리워드가 있어요! 지금 수집하세요!\",\n\"de\":\"Belohnung! Jetzt holen!\",\n\"fr\":\"Récompense ! Viens la chercher !\",\n\"es\":\"¡Recompensa! ¡Recógela ya!\",\n\"pt\":\"Recompensa! Pegue agora!\",\n\"it\":\"Una ricompensa! Riscuotila subito!\",\n\"ru\":\"Награда! Получи её сейчас!\",\n\"tr\":\"Ödül! Hemen topla!\",\n\"ar\":\"مكافأة! اجمعها الآن!\"},\n" +
            "\"notification6\":{\n\"en\":\"Spend your reward!\",\n\"zh\":\"花掉你的奖励！\",\n\"ja\":\"報酬を使いましょう!\",\n\"ko\":\"리워드를 사용하세요!\",\n\"de\":\"Verwende deine Belohnung!\",\n\"fr\":\"Utilise ta récompense !\",\n\"es\":\"¡Utiliza tu recompensa!\",\n\"pt\":\"Use sua recompensa!\",\n\"it\":\"Spendi la tua ricompensa!\",\n\"ru\":\"Потрать свою награду!\",\n\"tr\":\"Ödülünü harca!\",\n\"ar\":\"أنفق مكافأتك!\"}" +
            "}\n";
    /**
     * Amount texts carrying a {0} placeholder. getRandomNotificationText returns the pattern as
     * stored, and nothing in this class substitutes the amount. parse builds
     * notificationsTexts_mtt from it, and the draw uses it for withAmount when neither the
     * injected table nor the _tgr app id applies. Its four keys match max = 4.
     */
    private final static String JSON_NOTIFICATOINS_REWARD_MTT = "{\"notification1\":{\"en\":\"{0} coins waiting for you!\",\n\"zh\":\"{0}枚金币正等着你呢！\",\n\"ja\":\"{0}枚のコインが待っています!\",\n\"ko\":\"{0} 코인이 당신을 기다려요!\",\n\"de\":\"{0} Münzen warten auf dich!\",\n\"fr\":\"{0} pièces t''attendent !\",\n\"es\":\"¡{0} monedas te esperan!\",\n\"pt\":\"{0} moedas estão esperando por você!\",\n\"it\":\"{0} monete ti stanno aspettando!\",\n\"ru\":\"Тебя ждут монеты! {0} шт.\",\n\"tr\":\"{0} akçe seni bekliyor!\",\n\"ar\":\"{0} عملة معدنية في انتظارك!\"},\n" +
            "\"notification2\":{\"en\":\"Collect {0} coins!\",\n\"zh\":\"领取{0}枚金币！\",\n\"ja\":\"{0}枚のコインを受け取りましょう!\",\n\"ko\":\"{0} 코인을 모으세요!\",\n\"de\":\"Sammle {0} Münzen!\",\n\"fr\":\"Récupère {0} pièces !\",\n\"es\":\"¡Reúne {0} monedas!\",\n\"pt\":\"Colete {0} moedas!\",\n\"it\":\"Ottieni {0} monete!\",\n\"ru\":\"Собери монеты: {0} шт.\",\n\"tr\":\"{0} akçe topla!\",\n\"ar\":\"اجمع {0} عملة معدنية!\"},\n" +
            "\"notification3\":{\"en\":\"Reward! Collect {0} coins now!\",\n\"zh\":\"奖励！马上领取{0}枚金币！\",\n\"ja\":\"報酬です! {0}枚のコインを今すぐ受け取りましょう!\",\n\"ko\":\"리워드! 지금 바로 {0} 코인을 모으세요!\",\n\"de\":\"Belohnung! Sammle jetzt {0} Münzen!\",\n\"fr\":\"Récompense ! Récupère {0} pièces maintenant !\",\n\"es\":\"¡Recompensa! ¡Reúne {0} monedas ahora!\",\n\"pt\":\"Recompensa! Colete {0} moedas agora!\",\n\"it\":\"Ricompensa! Ottieni subito {0} monete!\",\n\"ru\":\"Награда! Собери монеты: {0} шт.\",\n\"tr\":\"Ödül! Hemen {0} akçe al!\",\n\"ar\":\"مكافأة! اجمع {0} عملة معدنية الآن!\"},\n" +
            "\"notification4\":{\"en\":\"Come back! Get {0} coins!\",\n\"zh\":\"回来！领取{0}枚金币！\",\n\"ja\":\"戻ってきてください! {0}枚のコインを入手しましょう!\",\n\"ko\":\"돌아와요! {0} 코인을 차지하세요!\",\n\"de\":\"Komm zurück! Hol dir {0} Münzen!\",\n\"fr\":\"Reviens ! Récupère {0} pièces !\",\n\"es\":\"¡Regresa! ¡Consigue {0} monedas!\",\n\"pt\":\"Volte! Ganhe {0} moedas!\",\n\"it\":\"Ritorna per avere {0} monete!\",\n\"ru\":\"Вернись! Собери монеты: {0} шт.\",\n\"tr\":\"Geri dön! {0} akçe al!\",\n\"ar\":\"عُد! احصل على {0} عملة معدنية!\"}}";
    /**
     * Amount texts with {0}, built into notificationsTexts_tgr. They are used only when withAmount
     * is true, no injected table is set, and appId equals the id checked for this table. Its three
     * keys are why that branch sets max to 3.
     */
    private final static String JSON_NOTIFICATOINS_REWARD_TGR = "{\"notification1\":{\"en\":\"{0} gold bars waiting for you!\",\n\"zh\":\"{0} 根金条正等着你呢！\",\n\"ja\":\"{0}個の金の延べ棒が待っています!\",\n\"ko\":\"{0}개의 금괴가 당신을 기다려요!\",\n\"de\":\"{0} Goldbarren warten auf dich!\",\n\"fr\":\"{0} lingots t''attendent !\",\n\"es\":\"¡{0} barras de oro te esperan!\",\n\"pt\":\"{0} barras de ouro estão esperando por você!\",\n\"it\":\"Ci sono {0} lingotti d''oro ad attenderti!\",\n\"ru\":\"Тебя ждут слитки золота! {0} шт.\",\n\"tr\":\"{0} külçe altın seni bekliyor!\",\n\"ar\":\"{0} من سبائك بانتظارك!\"},\n" +
            "\"notification2\":{\"en\":\"Collect {0} gold bars!\",\n\"zh\":\"领取 {0} 根金条！\",\n\"ja\":\"{0}個の金の延べ棒を受け取りましょう!\",\n\"ko\":\"{0}개의 금괴를 모으세요!\",\n\"de\":\"Sammle {0} Goldbarren!\",\n\"fr\":\"Récupère {0} lingots !\",\n\"es\":\"¡Reúne {0} barras de oro!\",\n\"pt\":\"Colete {0} barras de ouro!\",\n\"it\":\"Raccogli {0} lingotti d''oro!\",\n\"ru\":\"Забери слитки золота! {0} шт.\",\n\"tr\":\"{0} külçe altın topla!\",\n\"ar\":\"اجمع {0} من سبائك!\"},\n" +
            "\"notification3\":{\"en\":\"Come back! Get {0} gold bars!\",\n\"zh\":\"回来！获得 {0} 根金条！\",\n\"ja\":\"戻ってきてください! {0}個の金の延べ棒を入手しましょう!\",\n\"ko\":\"돌아와요! {0}개의 금괴를 받으세요!\",\n\"de\":\"Komm zurück! Hol dir {0} Goldbarren!\",\n\"fr\":\"Reviens ! Ramasse {0} lingots !\",\n\"es\":\"¡Regresa! ¡Consigue {0} barras de oro!\",\n\"pt\":\"Volte! Pegue {0} barras de ouro!\",\n\"it\":\"Torna indietro! Ottieni {0} lingotti d''oro!\",\n\"ru\":\"Вернись! Получи слитки золота! {0} шт.\",\n\"tr\":\"Geri dön!  {0} Külçe altın al!\",\n\"ar\":\"عُد! احصل على {0} من سبائك!\"}}";
    /**
     * Generic no-reward texts, built into notificationsNoRewardTexts. They are used whenever
     * rewarded is false and appId is not the id that selects the _mta table. Its four keys match
     * max = 4 in that branch.
     */
    private final static String JSON_NOTIFICATOINS_NO_REWARD = "{\"notification1\":{\"en\":\"Hey! Come back!\",\n\"zh\":\"嘿！回来吧！\",\n\"ja\":\"ねえ! もどってきて!\",\n\"ko\":\"여기요! 돌아와요!\",\n\"de\":\"Hey! Komm zurück!\",\n\"fr\":\"Hé ! Reviens !\",\n\"es\":\"¡Eh! ¡Vuelve!\",\n\"pt\":\"Ei! Por favor, volte!\",\n\"it\":\"Ehi, torna indietro!\",\n\"ru\":\"Эй! Возвращайся!\",\n\"tr\":\"Hey! Geri dön!\",\n\"ar\":\"مهلاً! عُد!\"},\n" +
            "\"notification2\":{\"en\":\"Tap here to come back!\",\n\"zh\":\"点这里回来！\",\n\"ja\":\"ここをタップしてもどってきて!\",\n\"ko\":\"여기를 누르고 돌아와요!\",\n\"de\":\"Tippe hier, um zurückzugehen!\",\n\"fr\":\"Touche ici pour revenir !\",\n\"es\":\"¡Pulsa aquí para volver!\",\n\"pt\":\"Toque aqui para voltar!\",\n\"it\":\"Tocca qui per tornare!\",\n\"ru\":\"Нажми сюда, чтобы вернуться!\",\n\"tr\":\"Geri dönmek için buraya dokun!\",\n\"ar\":\"انقر هنا للعودة!\"},\n" +
            "\"notification3\":{\"en\":\"Bored? Come back to play!\",\n\"zh\":\"无聊啦？回来玩吧！\",\n\"ja\":\"暇してる?プレイしに戻っておいで!\",\n\"ko\":\"지루해요? 돌아와서 플레이해요!\",\n\"de\":\"Langeweile? Komm zurück zum Spielen!\",\n\"fr\":\"Rien à faire ? Reviens jouer !\",\n\"es\":\"¿Te aburres? ¡Vuelve a jugar!\",\n\"pt\":\"Com tédio? Volte para jogar!\",\n\"it\":\"Ti annoi? Torna a giocare!\",\n\"ru\":\"Скучно? Вернись и сыграй!\",\n\"tr\":\"Sıkıldın mı? Oyuna geri dön!\",\n\"ar\":\"تشعر بالملل؟ عد لتلعب!\"},\n" +
            "\"notification4\":{\"en\":\"Come back! Play now!\",\n\"zh\":\"回来吧！现在就玩！\",\n\"ja\":\"もどってきて! 今すぐプレイしよう!\",\n\"ko\":\"돌아와요! 지금 플레이해요!\",\n\"de\":\"Komm zurück! Spiel jetzt!\",\n\"fr\":\"Reviens ! Joue maintenant !\",\n\"es\":\"¡Vuelve! ¡Juega ahora!\",\n\"pt\":\"Por favor, volte! Jogue agora!\",\n\"it\":\"Torna indietro! Gioca ora!\",\n\"ru\":\"Вернись и поиграй с нами!\",\n\"tr\":\"Geri dön! Hemen oyna!\",\n\"ar\":\"عُد! العب الآن!\"}}";
    /**
     * No-reward texts for one specific app id, built into notificationsNoRewardTexts_mta. Its six
     * keys match max = 6 in the not-rewarded branch for that id.
     */
    private final static String JSON_NOTIFICATOINS_NO_REWARD_MTA = "{\"notification1\":{\"en\":\"Come back to play!\",\n\"zh\":\"回来玩吧！\",\n\"ja\":\"プレイしに戻ってきて!\",\n\"ko\":\"돌아와서 플레이해요!\",\n\"de\":\"Komm zurück zum Spielen!\",\n\"fr\":\"Reviens jouer !\",\n\"es\":\"¡Vuelve a jugar!\",\n\"pt\":\"Volte para jogar!\",\n\"it\":\"Torna a giocare!\",\n\"ru\":\"Вернись и сыграй!\",\n\"tr\":\"Oyuna geri dön!\",\n\"ar\":\"عد لتلعب!\"},\n" +
            "\"notification2\":{\"en\":\"Angela is ready!\",\n\"zh\":\"安吉拉已就绪！\",\n\"ja\":\"アンジェラが待っているよ!\",\n\"ko\":\"안젤라는 준비됐어요!\",\n\"de\":\"Angela ist bereit!\",\n\"fr\":\"Angela est prête !\",\n\"es\":\"¡Angela está lista!\",\n\"pt\":\"Angela está pronta!\",\n\"it\":\"Angela è pronta!\",\n\"ru\":\"Анджела готова!\",\n\"tr\":\"Angela hazır!\",\n\"ar\":\"أنجيلا جاهزة!\"},\n" +
            "\"notification3\":{\"en\":\"Angela forever!\",\n\"zh\":\"永远的安吉拉！\",\n\"ja\":\"アンジェラよ、いつまでも!\",\n\"ko\":\"안젤라여, 영원하라!\",\n\"de\":\"Für immer Angela!\",\n\"fr\":\"Angela pour toujours !\",\n\"es\":\"¡Angela para siempre!\",\n\"pt\":\"Angela para sempre!\",\n\"it\":\"Evviva Angela!\",\n\"ru\":\"Анджела навсегда!\",\n\"tr\":\"Sonsuza dek Angela!\",\n\"ar\":\"أنجيلا للأبد!\"},\n" +
            "\"notification4\":{\"en\":\"Angela still rocks!\",\n\"zh\":\"安吉拉仍充满活力！\",\n\"ja\":\"アンジェラはまだまだ楽しい!\",\n\"ko\":\"안젤라는 아직도 끝내줘요!\",\n\"de\":\"Angela rockt immer noch!\",\n\"fr\":\"Angela toujours au top!\",\n\"es\":\"¡Angela sigue arrasando!\",\n\"pt\":\"Angela ainda arrasa!\",\n\"it\":\"Angela è sempre super!\",\n\"ru\":\"Анджела круче всех!\",\n\"tr\":\"Angela, hala harika!\",\n\"ar\":\"أنجيلا لا تزال تبهر!\"},\n" +
            "\"notification5\":{\"en\":\"Bored? Come back to play!\",\n\"zh\":\"无聊啦？回来玩吧！\",\n\"ja\":\"暇してる?プレイしに戻っておいで!\",\n\"ko\":\"지루해요? 돌아와서 플레이해요!\",\n\"de\":\"Langeweile? Komm zurück zum Spielen!\",\n\"fr\":\"Rien à faire ? Reviens jouer !\",\n\"es\":\"¿Te aburres? ¡Vuelve a jugar!\",\n\"pt\":\"Com tédio? Volte para jogar!\",\n\"it\":\"Ti annoi? Torna a giocare!\",\n\"ru\":\"Скучно? Вернись и сыграй!\",\n\"tr\":\"Sıkıldın mı? Oyuna geri dön!\",\n\"ar\":\"تشعر بالملل؟ عد لتلعب!\"},\n" +
            "\"notification6\":{\"en\":\"Tap here to come back!\",\n\"zh\":\"点这里回来！\",\n\"ja\":\"ここをタップしてもどってきて!\",\n\"ko\":\"여기를 누르고 돌아와요!\",\n\"de\":\"Tippe hier, um zurückzugehen!\",\n\"fr\":\"Touche ici pour revenir !\",\n\"es\":\"¡Pulsa aquí para volver!\",\n\"pt\":\"Toque aqui para voltar!\",\n\"it\":\"Tocca qui per tornare!\",\n\"ru\":\"Нажми сюда, чтобы вернуться!\",\n\"tr\":\"Geri dönmek için buraya dokun!\",\n\"ar\":\"انقر هنا للعودة!\"}}";
    /**
     * JSON field names shared by parse and toJson. Renaming one changes both the accepted input
     * and the written output, so configurations already stored under the old name would no longer
     * be read back.
     */
    private static String KEY_VERSION = "version";
    private static String KEY_ENABLED = "enabled";
    private static String KEY_TIMEOUT = "timeout";
    private static String KEY_ID = "id";
    private static String KEY_START_URI = "startUri";
    private static String KEY_ADVERTISERS = "advertisers";
    private static String KEY_OTHER_ADVERTISERS = "otherAdvertisers";
    private static String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";
    private static String KEY_SHORT_TITLE = "shortTitle";
    private static String KEY_TITLE = "title";
    private static String KEY_TEXT = "text";
    private static String KEY_SOUND = "sound";
    private static String KEY_ICON = "icon";
    private static String KEY_SMALL_ICON = "smallIcon";
    private static String KEY_COLOR = "color";
    private static String KEY_NOTIFICATION_TIMEOUT = "notificationTimeout";
    private static String KEY_ENABLE_TRACKING = "enableTracking";
    private static String KEY_API_KEY = "apiKey";
    private static String KEY_ADVERTISING_ID = "advertisingId";
    private static String KEY_USER_AGENT = "userAgent";
    private static String KEY_TEST_VENDOR_ID = "testVendorId";
    private static String KEY_TASKS_ENABLED = "tasksEnabled";
    private static String KEY_SESSION_EVENT_ENABLED = "sessionEventEnabled";
    private static String KEY_CLIENT_SERVICE_EVENT_GROUP_ENABLED = "clientServiceEventGroupEnabled";
    private static String KEY_PLATFORM = "platform";
    private static String KEY_PROXY_ENABLED = "proxyEnabled";
    private static String KEY_SESSION_TRACKING = "sessionTracking";
    private static String KEY_SESSION_TRACKING_APPS = "sessionTrackingApps";
    private static String KEY_SESSION_TRACKING_REFRESH = "sessionTrackingRefresh";
    private static String KEY_SESSION_TRACKING_BLACKLIST = "sessionTrackingBlackList";
    private static String KEY_SESSION_TRACKING_MIN = "sessionTrackingMin";
    private static String KEY_REWATDING_FAILED_EVENT_RETRY_INTERVAL = "rewardingFailedEventRetryInterval";
    private static String KEY_STORE_ID = "storeId";
    private static String KEY_EXCHANGE_RATE = "exchangeRate";
    private static String KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS = "defaultHttpRetryIntervalSecs";
    private static String KEY_EVENTS_URL = "eventsBaseUrl";
    /**
     * toJson always writes this as the version field. Because it is at least 2, a later parse of
     * that output reads enabled back instead of keeping its current value.
     */
    private final static int VERSION = 3;
    private boolean enabled = false;
    private int pollingTimeout = 5;
    private String publisherId = "";
    private String publisherStartUri = "";
    /**
     * Keyed by AdvertiserParameters.appId. The map is null until parse or setAdvertisers assigns
     * it. It is a Hashtable after a successful parse and an immutable empty map after a failed
     * one.
     */
    private Map<String, AdvertiserParameters> advertisers;
    /**
     * Same life cycle as advertisers, filled from the otherAdvertisers array independently of it.
     */
    private Map<String, AdvertiserParameters> otherAdvertisers;
    private boolean notificationsEnabled = false;
    private String shortTitle = "";
    private String title = "";
    private String text = "";
    private String sound = "";
    private String icon = "";
    private String color = "";
    private String smallIcon = "";
    /**
     * Starts at 0 on a fresh instance, but parse substitutes 30 when notificationTimeout is
     * absent.
     */
    private int notificationTimeout = 0;
    private boolean enableTracking = false;
    private String apiKey = "";
    private String advertisingId = "";
    private String userAgent = "";
    private String testVendorId = "";
    /**
     * Starts true on a fresh instance, but parse sets it to false when the tasksEnabled key is
     * missing.
     */
    private boolean tasksEnabled = true;
    private boolean sessionEventEnabled = false;
    private boolean clientServiceEventGroupEnabled = false;
    private String platform = "";
    private boolean proxyEnabled = false;
    private boolean sessionTracking = false;
    /**
     * parse uses the same fallback as this initial value when the key is absent.
     */
    private long sessionTrackingRefresh = 3600000;
    /**
     * The initial value is 15, but parse falls back to 15000 when sessionTrackingMin is absent, so
     * the value depends on whether parse has run.
     */
    private long sessionTrackingMin = 15;
    /**
     * Starts at 0 and becomes 86400000 after a parse that finds no
     * rewardingFailedEventRetryInterval key.
     */
    private long rewardingFailedEventRetryInterval = 0;
    private List<String> sessionTrackingApps;
    private List<String> sessionTrackingBlackList;
    private int defaultHttpRetryIntervalSecs = 86400;
    private String eventsBaseUrl = "";
    /**
     * storeId stays null and exchangeRate 0.0 until parse runs; parse then falls back to an empty
     * string and 1.0.
     */
    private String storeId;
    private double exchangeRate;
    /**
     * Each table maps notificationN to a language-code-to-text map. parse rebuilds all of them
     * from the constants except notificationsTextsRewardedWithAmount, which is filled only through
     * its setter.
     */
    private Map<String, Map<String, String>> notificationsTexts;
    private Map<String, Map<String, String>> notificationsTextsRewardedWithAmount;
    private Map<String, Map<String, String>> notificationsTexts_mtt;
    private Map<String, Map<String, String>> notificationsTexts_tgr;
    private Map<String, Map<String, String>> notificationsNoRewardTexts_mta;
    private Map<String, Map<String, String>> notificationsNoRewardTexts;

    /**
     * Leaves every field at its declared default. Without a later parse, getRandomNotificationText
     * finds only null text tables and falls back to title.
     */
    public RewardingConfiguration() {
    }

    /**
     * Overwrites this instance from configJ. The required keys are timeout, id, startUri,
     * notificationsEnabled, and enabled when version is 2 or more. A missing required key throws
     * JSONException out of parse, and since fields are assigned in order, earlier fields keep
     * their new values while later ones keep their old. Optional keys fall back to defaults, and
     * the advertiser, list and text-table sections catch their own errors.
     */
    public void parse(JSONObject configJ) throws JSONException {
        // A missing or unreadable version counts as 1. That is how version-1 configurations
        // without an enabled field are accepted.
        int version = 1;
        try {
            version = configJ.getInt(KEY_VERSION);
        } catch (JSONException e) {
            Log.d(TAG, "Missing version field");
        }
        // For version 1, enabled is left as it was, which is false on a fresh instance.
        if (version >= 2) {
            enabled = configJ.getBoolean(KEY_ENABLED);
        }
        pollingTimeout = configJ.getInt(KEY_TIMEOUT);
        publisherId = configJ.getString(KEY_ID);
        publisherStartUri = configJ.getString(KEY_START_URI);

        // A missing advertisers array, or any bad entry, lands in the catch. The catch discards
        // entries already parsed and installs an immutable empty map, on which a later put throws
        // UnsupportedOperationException.
        try {
            JSONArray advertisersJ = configJ.getJSONArray(KEY_ADVERTISERS);
            if (advertisersJ != null && advertisersJ.length() >= 0) {
                // A new Hashtable replaces the previous map on each parse. Entries with the same
                // appId overwrite earlier ones, so the last one in the array wins.
                advertisers = new Hashtable<String, AdvertiserParameters>();
                for (int i = 0; i < advertisersJ.length(); ++i) {
                    AdvertiserParameters adv = new AdvertiserParameters();
                    // adv.parse throws when an entry lacks appId or any of the four reward
                    // integers, which aborts the whole list.
                    adv.parse(advertisersJ.getJSONObject(i));
                    advertisers.put(adv.appId, adv);
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e, "Failed to parse rewarding configuration");
            advertisers = Collections.emptyMap();
        }

        // otherAdvertisers gets the same handling, independent of whether advertisers succeeded.
        try {
            JSONArray advertisersJ = configJ.getJSONArray(KEY_OTHER_ADVERTISERS);
            if (advertisersJ != null && advertisersJ.length() >= 0) {
                otherAdvertisers = new Hashtable<String, AdvertiserParameters>();
                for (int i = 0; i < advertisersJ.length(); ++i) {
                    AdvertiserParameters adv = new AdvertiserParameters();
                    adv.parse(advertisersJ.getJSONObject(i));
                    otherAdvertisers.put(adv.appId, adv);
                }
            }
        } catch (JSONException e) {
            Logger.debug(TAG, e, "Failed to parse rewarding configuration");
            otherAdvertisers = Collections.emptyMap();
        }
        // Required key. If it is missing, parse throws after both advertiser maps have already
        // been replaced.
        notificationsEnabled = configJ.getBoolean(KEY_NOTIFICATIONS_ENABLED);
        shortTitle = configJ.optString(KEY_SHORT_TITLE, "");
        title = configJ.optString(KEY_TITLE, "");
        text = configJ.optString(KEY_TEXT, "");
        sound = configJ.optString(KEY_SOUND, "");
        icon = configJ.optString(KEY_ICON, "");
        smallIcon = configJ.optString(KEY_SMALL_ICON, "");
        color = configJ.optString(KEY_COLOR, "");
        notificationTimeout = configJ.optInt(KEY_NOTIFICATION_TIMEOUT, 30);
        enableTracking = configJ.optBoolean(KEY_ENABLE_TRACKING, false);
        apiKey = configJ.optString(KEY_API_KEY, "");
        advertisingId = configJ.optString(KEY_ADVERTISING_ID, "");
        userAgent = configJ.optString(KEY_USER_AGENT, "");
        testVendorId = configJ.optString(KEY_TEST_VENDOR_ID, "");
        // An absent key yields false here, unlike the field's initial true.
        tasksEnabled = configJ.optBoolean(KEY_TASKS_ENABLED, false);
        sessionEventEnabled = configJ.optBoolean(KEY_SESSION_EVENT_ENABLED, false);
        clientServiceEventGroupEnabled = configJ.optBoolean(KEY_CLIENT_SERVICE_EVENT_GROUP_ENABLED, false);
        // An absent platform becomes the literal ANDROID, not an empty string.
        platform = configJ.optString(KEY_PLATFORM, "ANDROID");
        proxyEnabled = configJ.optBoolean(KEY_PROXY_ENABLED, false);
        sessionTracking = configJ.optBoolean(KEY_SESSION_TRACKING, false);
        sessionTrackingRefresh = configJ.optLong(KEY_SESSION_TRACKING_REFRESH, 3600000);
        rewardingFailedEventRetryInterval = configJ.optLong(KEY_REWATDING_FAILED_EVENT_RETRY_INTERVAL, 86400000);
        storeId = configJ.optString(KEY_STORE_ID, "");
        exchangeRate = configJ.optDouble(KEY_EXCHANGE_RATE, 1.0);
        // A fresh list is created on every parse, so apps from an earlier configuration never
        // carry over. A missing or empty array leaves the list empty.
        sessionTrackingApps = new ArrayList<String>();
        // Any error is swallowed. If an element fails midway, the entries added before it stay in
        // the list.
        try {
            JSONArray appsJ = configJ.optJSONArray(KEY_SESSION_TRACKING_APPS);
            if (appsJ != null && appsJ.length() > 0) {
                for (int i = 0; i < appsJ.length(); ++i) {
                    sessionTrackingApps.add(appsJ.getString(i));
                }
            }
        } catch (Exception e) {
        }
        // Read with optInt although the field is a long; a missing key gives 15000.
        sessionTrackingMin = configJ.optInt(KEY_SESSION_TRACKING_MIN, 15000);
        // The blacklist follows the same rules as sessionTrackingApps: a new list per parse,
        // silent failure, and earlier entries kept on a partial failure.
        sessionTrackingBlackList = new ArrayList<String>();
        try { 
            JSONArray blacksJ = configJ.optJSONArray(KEY_SESSION_TRACKING_BLACKLIST);
            if (blacksJ != null && blacksJ.length() > 0) {
                for (int i = 0; i < blacksJ.length(); ++i) {
                    sessionTrackingBlackList.add(blacksJ.getString(i));
                }
            }
        } catch (Exception e) {
        }
        // The five text tables come from the embedded constants, not from configJ, and are rebuilt
        // on every parse call. Each value object is turned into a String map by
        // Utils.convertToStringMap.
        try {
            JSONObject textsJ = new JSONObject(JSON_NOTIFICATOINS);
            Iterator<String> i = textsJ.keys();
            // The HashMap is sized to the number of top-level keys. If a conversion throws, the
            // map stays partly filled and the failure is only logged, so some notificationN keys
            // may then be missing at draw time.
            notificationsTexts = new HashMap<String, Map<String, String>>(textsJ.length());
            while (i.hasNext()) {
                String key = i.next();
                notificationsTexts.put(key, Utils.convertToStringMap(textsJ.getJSONObject(key)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }
        // Builds the amount table used for withAmount when no injected table is set and appId is
        // not the _tgr id.
        try {
            JSONObject textsJ = new JSONObject(JSON_NOTIFICATOINS_REWARD_MTT);
            Iterator<String> i = textsJ.keys();
            notificationsTexts_mtt = new HashMap<String, Map<String, String>>(textsJ.length());
            while (i.hasNext()) {
                String key = i.next();
                notificationsTexts_mtt.put(key, Utils.convertToStringMap(textsJ.getJSONObject(key)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }
        // Builds the amount table chosen only for the _tgr app id.
        try {
            JSONObject textsJ = new JSONObject(JSON_NOTIFICATOINS_REWARD_TGR);
            Iterator<String> i = textsJ.keys();
            notificationsTexts_tgr = new HashMap<String, Map<String, String>>(textsJ.length());
            while (i.hasNext()) {
                String key = i.next();
                notificationsTexts_tgr.put(key, Utils.convertToStringMap(textsJ.getJSONObject(key)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }
        // Builds the no-reward table chosen only for the _mta app id.
        try {
            JSONObject textsJ = new JSONObject(JSON_NOTIFICATOINS_NO_REWARD_MTA);
            Iterator<String> i = textsJ.keys();
            notificationsNoRewardTexts_mta = new HashMap<String, Map<String, String>>(textsJ.length());
            while (i.hasNext()) {
                String key = i.next();
                notificationsNoRewardTexts_mta.put(key, Utils.convertToStringMap(textsJ.getJSONObject(key)));
            }
        } catch (Exception e) {
            Logger.debug(TAG, e, "Failed to parse custom messages");
        }
        // Same pattern as the other tables, but a failure here is not logged.
        try {
            JSONObject textsJ = new JSONObject(JSON_NOTIFICATOINS_NO_REWARD);
            Iterator<String> i = textsJ.keys();
            notificationsNoRewardTexts = new HashMap<String, Map<String, String>>(textsJ.length());
            while (i.hasNext()) {
                String key = i.next();
                notificationsNoRewardTexts.put(key, Utils.convertToStringMap(textsJ.getJSONObject(key)));
            }
        } catch (Exception e) {
        }
        // These two values are read last, so a required-key failure earlier in parse leaves them
        // unchanged.
        defaultHttpRetryIntervalSecs = configJ.optInt(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS, 86400);
        eventsBaseUrl = configJ.optString(KEY_EVENTS_URL, "");
    }

    /**
     * Serializes every configurable value into a JSON string that parse can read back. The text
     * tables, each advertiser's anySession and the injected amount table are not written. The
     * version field is the VERSION constant, not the version parse last saw.
     */
    public String toJson() {
        JSONObject dataJ = new JSONObject();
        try {
            dataJ.put(KEY_VERSION, VERSION);
            dataJ.put(KEY_ENABLED, enabled);
            dataJ.put(KEY_TIMEOUT, pollingTimeout);
            dataJ.put(KEY_ID, publisherId);
            dataJ.put(KEY_START_URI, publisherStartUri);
            // Advertiser maps become arrays of AdvertiserParameters.toJson objects, and null maps
            // produce empty arrays. Hashtable iteration order is unspecified, so array order can
            // differ from the input; parse keys entries by appId and does not depend on that
            // order.
            JSONArray advsJ = new JSONArray();
            if (advertisers != null) {
                for (AdvertiserParameters adv : advertisers.values()) {
                    advsJ.put(adv.toJson());
                }
            }
            JSONArray oadvsJ = new JSONArray();
            if (otherAdvertisers != null) {
                for (AdvertiserParameters adv : otherAdvertisers.values()) {
                    oadvsJ.put(adv.toJson());
                }
            }
            dataJ.put(KEY_ADVERTISERS, advsJ);
            dataJ.put(KEY_OTHER_ADVERTISERS, oadvsJ);
            dataJ.put(KEY_NOTIFICATIONS_ENABLED, notificationsEnabled);
            dataJ.put(KEY_SHORT_TITLE, shortTitle);
            dataJ.put(KEY_TITLE, title);
            dataJ.put(KEY_TEXT, text);
            dataJ.put(KEY_SOUND, sound);
            dataJ.put(KEY_ICON, icon);
            dataJ.put(KEY_SMALL_ICON, smallIcon);
            dataJ.put(KEY_COLOR, color);
            dataJ.put(KEY_NOTIFICATION_TIMEOUT, notificationTimeout);
            dataJ.put(KEY_ENABLE_TRACKING, enableTracking);
            dataJ.put(KEY_API_KEY, apiKey);
            dataJ.put(KEY_ADVERTISING_ID, advertisingId);
            dataJ.put(KEY_USER_AGENT, userAgent);
            dataJ.put(KEY_TEST_VENDOR_ID, testVendorId);
            dataJ.put(KEY_TASKS_ENABLED, tasksEnabled);
            dataJ.put(KEY_SESSION_EVENT_ENABLED, sessionEventEnabled);
            dataJ.put(KEY_CLIENT_SERVICE_EVENT_GROUP_ENABLED, clientServiceEventGroupEnabled);
            dataJ.put(KEY_PLATFORM, platform);
            dataJ.put(KEY_PROXY_ENABLED, proxyEnabled);
            dataJ.put(KEY_SESSION_TRACKING, sessionTracking);
            dataJ.put(KEY_SESSION_TRACKING_REFRESH, sessionTrackingRefresh);
            dataJ.put(KEY_REWATDING_FAILED_EVENT_RETRY_INTERVAL, rewardingFailedEventRetryInterval);
            dataJ.put(KEY_STORE_ID, storeId);
            dataJ.put(KEY_EXCHANGE_RATE, exchangeRate);
            // Null lists, possible before parse, are written as empty arrays, so parse reads them
            // back as empty lists.
            JSONArray sessAppsJ = new JSONArray();
            if (sessionTrackingApps != null) {
                for (String app : sessionTrackingApps) {
                    sessAppsJ.put(app);
                }
            }
            dataJ.put(KEY_SESSION_TRACKING_APPS, sessAppsJ);
            // Written as a long, while parse reads it back with optInt.
            dataJ.put(KEY_SESSION_TRACKING_MIN, sessionTrackingMin);
            JSONArray sessBlackListJ = new JSONArray();
            if (sessionTrackingBlackList != null) {
                for (String app : sessionTrackingBlackList) {
                    sessBlackListJ.put(app);
                }
            }
            dataJ.put(KEY_SESSION_TRACKING_BLACKLIST, sessBlackListJ);
            dataJ.put(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECONDS, defaultHttpRetryIntervalSecs);
            dataJ.put(KEY_EVENTS_URL, eventsBaseUrl);
        } catch (JSONException e) {
            // JSONObject.put throws JSONException for a null key or a non-finite double. The keys
            // here are non-null constants, so the catch turns any remaining case into an unchecked
            // error instead of exposing a checked exception.
            throw new InternalError("Got impossible JSONException");
        }
        return dataJ.toString();
    }

    /**
     * Holds the value from the last version 2 or later parse, or from setEnabled. A version-1
     * parse does not change it.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPollingTimeout(int pollingTimeout) {
        this.pollingTimeout = pollingTimeout;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public void setPublisherStartUri(String publisherStartUri) {
        this.publisherStartUri = publisherStartUri;
    }

    /**
     * Stores the given map itself. getAdvertisers and toJson then read that same object, so later
     * changes the caller makes to the map show up here.
     */
    public void setAdvertisers(Map<String, AdvertiserParameters> advertisers) {
        this.advertisers = advertisers;
    }

    public int getPollingTimeout() {
        return pollingTimeout;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getPublisherStartUri() {
        return publisherStartUri;
    }

    /**
     * Returns null before parse or setAdvertisers, and an immutable empty map after a failed
     * parse. Callers that modify the result must allow for both cases.
     */
    public Map<String, AdvertiserParameters> getAdvertisers() {
        return advertisers;
    }

    /**
     * Same possible states as getAdvertisers: null, a Hashtable, or an immutable empty map.
     */
    public Map<String, AdvertiserParameters> getOtherAdvertisers() {
        return otherAdvertisers;
    }

    public void setOtherAdvertisers(Map<String, AdvertiserParameters> otherAdvertisers) {
        this.otherAdvertisers = otherAdvertisers;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(String smallIcon) {
        this.smallIcon = smallIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getNotificationTimeout() {
        return notificationTimeout;
    }

    public void setNotificationTimeout(int notificationTimeout) {
        this.notificationTimeout = notificationTimeout;
    }

    public boolean isEnableTracking() {
        return enableTracking;
    }

    public void setEnableTracking(boolean enableTracking) {
        this.enableTracking = enableTracking;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getTestVendorId() {
        return testVendorId;
    }

    public void setTestVendorId(String testVendorId) {
        this.testVendorId = testVendorId;
    }

    public boolean isTasksEnabled() {
        return tasksEnabled;
    }

    public void setTasksEnabled(boolean tasksEnabled) {
        this.tasksEnabled = tasksEnabled;
    }

    public boolean isSessionEventEnabled() {
        return sessionEventEnabled;
    }

    public void setSessionEventEnabled(boolean sessionEventEnabled) {
        this.sessionEventEnabled = sessionEventEnabled;
    }

    public boolean isClientServiceEventGroupEnabled() {
        return clientServiceEventGroupEnabled;
    }

    public void setClientServiceEventGroupEnabled(boolean clientServiceEventGroupEnabled) {
        this.clientServiceEventGroupEnabled = clientServiceEventGroupEnabled;
    }

    public long getRewardingFailedEventRetryInterval() {
        return rewardingFailedEventRetryInterval;
    }

    public void setRewardingFailedEventRetryInterval(long rewardingFailedEventRetryInterval) {
        this.rewardingFailedEventRetryInterval = rewardingFailedEventRetryInterval;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }

    public boolean isSessionTracking() {
        return sessionTracking;
    }

    public void setSessionTracking(boolean sessionTracking) {
        this.sessionTracking = sessionTracking;
    }

    /**
     * Returns the list that parse fills, not a copy, so changes made through it alter what toJson
     * writes.
     */
    public List<String> getSessionTrackingApps() {
        return sessionTrackingApps;
    }

    /**
     * Stores the reference as given. A null here makes toJson write an empty array.
     */
    public void setSessionTrackingApps(List<String> sessionTrackingApps) {
        this.sessionTrackingApps = sessionTrackingApps;
    }

    public long getSessionTrackingRefresh() {
        return sessionTrackingRefresh;
    }

    public void setSessionTrackingRefresh(long sessionTrackingRefresh) {
        this.sessionTrackingRefresh = sessionTrackingRefresh;
    }

    public List<String> getSessionTrackingBlackList() {
        return sessionTrackingBlackList;
    }

    public void setSessionTrackingBlackList(List<String> sessionTrackingBlackList) {
        this.sessionTrackingBlackList = sessionTrackingBlackList;
    }

    /**
     * After a parse this is 15000 when the key was absent, or 15 on an instance that was never
     * parsed.
     */
    public long getSessionTrackingMin() {
        return sessionTrackingMin;
    }

    public void setSessionTrackingMin(long sessionTrackingMin) {
        this.sessionTrackingMin = sessionTrackingMin;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public int getDefaultHttpRetryIntervalSecs() {
        return defaultHttpRetryIntervalSecs;
    }

    public void setDefaultHttpRetryIntervalSecs(int defaultHttpRetryIntervalSecs) {
        this.defaultHttpRetryIntervalSecs = defaultHttpRetryIntervalSecs;
    }

    public String getEventsBaseUrl() {
        return eventsBaseUrl;
    }

    public void setEventsBaseUrl(String eventsBaseUrl) {
        this.eventsBaseUrl = eventsBaseUrl;
    }

    /**
     * The only way to fill the amount table. When it is non-empty and withAmount is true, it
     * overrides both built-in amount tables. Its keys must run from notification1 to
     * notificationN, N being its size, because the draw builds the key from a number in 1..size
     * and a gap falls through to title.
     */
    public void setNotificationsTextsRewardedWithAmount(Map<String, Map<String, String>> notificationsTextsRewardedWithAmount) {
        this.notificationsTextsRewardedWithAmount = notificationsTextsRewardedWithAmount;
    }

    /**
     * Chooses a text table and the count of entries to draw from, then picks notificationK with K
     * uniform from 1 to that count. It returns that entry's text for the device language, else the
     * English text, else title. The two if-chains must stay in step, because each branch pairs a
     * table with the number of keys that table holds.
     */
    public String getRandomNotificationText(boolean rewarded, String appId, boolean withAmount) {
        // The starting value of 6 stays only when rewarded is true and withAmount is false,
        // matching notificationsTexts' six keys.
        int max = 6;
        if (!rewarded) {
           // When not rewarded, one hard-coded app id draws from all six keys of its own table.
           // Every other app draws from the four generic no-reward texts.
           if ("com.ixtenix.mytalkingangelafree".equals(appId)) {
               max = 6;
           } else {
               max = 4;
            }
        } else if (withAmount && notificationsTextsRewardedWithAmount != null && !notificationsTextsRewardedWithAmount.isEmpty()) {
            max = notificationsTextsRewardedWithAmount.size();
        } else if (withAmount && "com.ixtenix.talkingtomgoldrun".equals(appId)) {
            max = 3;
        } else if (withAmount) {
            max = 4;
        }
        // Math.random returns a value in [0, 1), so the cast truncates to a number from 1 to max.
        // With max 4, 0.99 gives 1 + 3.96 = 4.96, which casts to 4, and 0.0 gives 1.
        int rnd = (int)(1.0 + Math.random()*max);
        // Starts with the rewarded table, which stays when rewarded is true and withAmount is
        // false.
        Map<String, Map<String, String>> texts = notificationsTexts;
        if (!rewarded) {
            if ("com.ixtenix.mytalkingangelafree".equals(appId)) {
                texts = notificationsNoRewardTexts_mta;
            } else {
               texts = notificationsNoRewardTexts;
            }
        } else if (withAmount && notificationsTextsRewardedWithAmount != null && !notificationsTextsRewardedWithAmount.isEmpty()) {
            texts = notificationsTextsRewardedWithAmount;
        } else if (withAmount && "com.ixtenix.talkingtomgoldrun".equals(appId)) {
            texts = notificationsTexts_tgr;
        } else if (withAmount) {
            texts = notificationsTexts_mtt;
        }
        // texts is null when parse has not run or building that table failed at the first entry. A
        // missing key comes from a partly built table or from an injected table whose keys do not
        // follow notification1..N.
        if (texts != null && texts.containsKey("notification" + rnd)) {
            Map<String, String> locs = texts.get("notification" + rnd);
            // Locale.getDefault().getLanguage() yields a lowercase language code such as de,
            // matching the table keys. All regional variants of a language therefore share one
            // entry, and languages absent from the entry fall back to en.
            if (locs.containsKey(Locale.getDefault().getLanguage())) {
                return locs.get(Locale.getDefault().getLanguage());
            } else if (locs.containsKey("en")) {
                return locs.get("en");
            }
        }
        // Reached when no table, key or language entry matches. It returns title when
        // Utils.hasText accepts it, otherwise an empty string.
        return Utils.hasText(title) ? title : "";
    }

    /**
     * Reward settings for one advertiser app, stored under appId in the outer maps. parse and
     * toJson round-trip every field except anySession. anySession starts false after construction
     * or parse and changes only through setAnySession.
     */
    public static class AdvertiserParameters {
        private static final String KEY_APP_ID = "appId";
        private static final String KEY_SVC_REWARD_MAX_VAL = "svcRewardMaxValue";
        private static final String KEY_SVC_REWARD_MIN_VAL = "svcRewardMinValue";
        private static final String KEY_SVC_REWARD_MAX_TIME = "svcRewardMaxTime";
        private static final String KEY_SVC_REWARD_MIN_TIME = "svcRewardMinTime";
        private static final String KEY_INSTALLED = "installed";
        private static final String KEY_GIVE_REWARD = "giveReward";
        private static final String KEY_HIDDEN = "hidden";
        private String appId;
        private int svcRewardMaxValue;
        private int svcRewardMinValue;
        private int svcRewardMaxTime;
        private int svcRewardMinTime;
        private boolean installed;
        private boolean giveReward;
        private boolean hidden;
        private boolean anySession;

        public AdvertiserParameters() {
        }

        /**
         * anySession is not a constructor argument and always starts false.
         */
        public AdvertiserParameters(String appId, int svcRewardMaxValue, int svcRewardMinValue, int svcRewardMaxTime, int svcRewardMinTime, boolean installed, boolean giveReward, boolean hidden) {
            this.appId = appId;
            this.svcRewardMaxValue = svcRewardMaxValue;
            this.svcRewardMinValue = svcRewardMinValue;
            this.svcRewardMaxTime = svcRewardMaxTime;
            this.svcRewardMinTime = svcRewardMinTime;
            this.installed = installed;
            this.giveReward = giveReward;
            this.hidden = hidden;
            this.anySession = false;
        }

        /**
         * appId and the four reward integers are required and throw JSONException when absent,
         * which makes the outer parse drop the whole advertiser list. installed, giveReward and
         * hidden fall back to false, true and false.
         */
        public void parse(JSONObject configJ) throws JSONException {
            appId = configJ.getString(KEY_APP_ID);
            svcRewardMaxValue = configJ.getInt(KEY_SVC_REWARD_MAX_VAL);
            svcRewardMinValue = configJ.getInt(KEY_SVC_REWARD_MIN_VAL);
            svcRewardMaxTime = configJ.getInt(KEY_SVC_REWARD_MAX_TIME);
            svcRewardMinTime = configJ.getInt(KEY_SVC_REWARD_MIN_TIME);
            installed = configJ.optBoolean(KEY_INSTALLED, false);
            giveReward = configJ.optBoolean(KEY_GIVE_REWARD, true);
            hidden = configJ.optBoolean(KEY_HIDDEN, false);
            // Reset on every parse, so a reused instance does not keep a session flag from before.
            anySession = false;
        }

        /**
         * Returns a JSONObject rather than a string so the outer toJson can add it to its array.
         * anySession is left out, so it reads back as false after a round trip.
         */
        public JSONObject toJson() {
            JSONObject dataJ = new JSONObject();
            try {
                dataJ.put(KEY_APP_ID, appId);
                dataJ.put(KEY_SVC_REWARD_MAX_VAL, svcRewardMaxValue);
                dataJ.put(KEY_SVC_REWARD_MIN_VAL, svcRewardMinValue);
                dataJ.put(KEY_SVC_REWARD_MAX_TIME, svcRewardMaxTime);
                dataJ.put(KEY_SVC_REWARD_MIN_TIME, svcRewardMinTime);
                dataJ.put(KEY_INSTALLED, installed);
                dataJ.put(KEY_GIVE_REWARD, giveReward);
                dataJ.put(KEY_HIDDEN, hidden);
            } catch (JSONException e) {
                // The keys are non-null constants and no value is a double, so put has no failure
                // case to report here; the catch only satisfies the checked exception.
                throw new InternalError("Got impossible JSONException");
            }
            return dataJ;
        }

        public String getAppId() {
            return appId;
        }

        public int getSvcRewardMaxValue() {
            return svcRewardMaxValue;
        }

        public int getSvcRewardMinValue() {
            return svcRewardMinValue;
        }

        public int getSvcRewardMaxTime() {
            return svcRewardMaxTime;
        }

        public int getSvcRewardMinTime() {
            return svcRewardMinTime;
        }

        public boolean isInstalled() {
            return installed;
        }

        public boolean isGiveReward() {
            return giveReward;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isAnySession() {
            return anySession;
        }

        /**
         * The only mutator on this class outside parse. anySession is runtime state that toJson
         * does not carry.
         */
        public void setAnySession(boolean anySession) {
            this.anySession = anySession;
        }
    }
}
