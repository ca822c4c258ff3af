/*
 * Connects an Android activity's lifecycle and event-bus events to two promo news flows, auto and
 * manual, and reports their state to an OnNewsPluginController. The constructor only subscribes to
 * bus events. initNews then builds the parsers, managers, reporters and image pools, wires them
 * together through setters, initializes them and sets newsEnabled. Calls that arrive before
 * initNews (new session, grid ready, first scene init) are kept in pending flags and replayed at
 * the end of initNews. Opening news inflates a full-screen pager and adds it to the activity
 * window through a soft view helper; closing it removes that view and notifies the controller.
 */
package com.ixtenix.promo.news;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsCreativeDataParser;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsDataParser;
import com.ixtenix.promo.news.auto.AutoNewsEventReporter;
import com.ixtenix.promo.news.auto.AutoNewsInteraction;
import com.ixtenix.funnetworks.promo.news.auto.AutoNewsManager;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageCachePool;
import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandlerPool;
import com.ixtenix.promo.news.manual.ManualNewsButtonHandler;
import com.ixtenix.promo.news.manual.ManualNewsCreativeDataParser;
import com.ixtenix.promo.news.manual.ManualNewsData;
import com.ixtenix.promo.news.manual.ManualNewsDataParser;
import com.ixtenix.promo.news.manual.ManualNewsEventReporter;
import com.ixtenix.promo.news.manual.ManualNewsInteraction;
import com.ixtenix.funnetworks.promo.news.manual.ManualNewsManager;
import com.ixtenix.promo.news.manual.ManualNewsPlacementPolicy;
import com.ixtenix.promo.news.ui.NewsPagerController;
import com.ixtenix.talkingfriends.event.CommonEvents;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

/**
 * The component fields stay null until initNews calls createObjects, so the entry points that can
 * run earlier guard with newsEnabled or null checks before touching them.
 */
public class NewsPlugin implements EventListener, OnNewsController {

    private static final String TAG = "NewsPlugin";

    public final static String PROMO_LIB_VERSION = "1.2.1";

    protected Activity main;
    /**
     * Set true only after initNews has wired everything. While it is false, session, grid and
     * first-scene calls are deferred through the three flags below, and back presses go unhandled.
     */
    protected boolean newsEnabled;
    /**
     * Set when onAppResume starts a new session before initNews has run; initNews clears it and
     * runs onNewSession once.
     */
    protected boolean newSessionPending;
    /**
     * Set by onFirstSceneInit when it cannot report yet; initNews clears it and replays the call.
     */
    protected boolean firstSceneInitPending;
    /**
     * onGridReady clears this itself once newsEnabled is true, so the replay from initNews resets
     * it.
     */
    protected boolean pendingGridReady;
    /**
     * Created in the constructor, unlike the other components, because onAppResume and onAppPause
     * use its session calls even before initNews.
     */
    protected NewsHelper newsHelper;

    /**
     * Non-null only while a pager opened by openNews exists; onNewsClosed resets it and
     * newsPagerLayout to null.
     */
    protected NewsPagerController newsPager;
    protected View newsPagerLayout;

    protected ManualNewsSoftViewHelper manualNewsSoftViewHelper;
    protected AutoNewsSoftViewHelper autoNewsSoftViewHelper;

    /**
     * The last button handler sent to the controller; onButtonUpdate compares against it by
     * reference to skip repeated updates.
     */
    protected ManualNewsButtonHandler currentButtonHandler;

    /**
     * One proxy shared by both managers and both news event reporters, linked in applyProperties.
     */
    protected NewsGridDataProxy newsGridDataProxy;
    protected GridDataEventReporter gridDataEventReporter;

    protected AutoNewsManager autoNewsManager;
    protected AutoNewsDataParser autoNewsDataParser;
    protected AutoNewsCreativeDataParser autoNewsCreativeDataParser;
    protected AutoNewsInteraction autoNewsInteraction;
    protected AutoNewsEventReporter autoNewsEventReporter;

    protected ManualNewsManager manualNewsManager;
    protected ManualNewsDataParser manualNewsDataParser;
    protected ManualNewsCreativeDataParser manualNewsCreativeDataParser;
    protected ManualNewsInteraction manualNewsInteraction;
    protected ManualNewsEventReporter manualNewsEventReporter;

    /**
     * The handler pool reads from this cache pool, and both managers share the handler pool.
     */
    protected PromoCreativeImageCachePool promoCreativeImageCachePool;
    protected PromoCreativeImageHandlerPool promoCreativeImageHandlerPool;

    protected BigQueryTracker bqTracker;

    /**
     * Set by initNews; every callback to it is null-checked because bus events and public calls
     * can arrive before that.
     */
    protected OnNewsPluginController controller;

    /**
     * Nothing news-related is built here, so bus events that arrive before initNews find null
     * managers and are ignored or deferred.
     */
    public NewsPlugin(Activity main) {
        this.main = main;
        newsEnabled = false;
        pendingGridReady = false;
        newsHelper = new NewsHelper(this.main);

        // back pressed
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED, this);

        // activity resume / pause
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_RESUME, this);
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_PAUSE, this);

        // manual news button ready, news ready, news pending
        EventBus.getInstance().addListener(CommonEvents.MANUAL_NEWS_BUTTON_READY, this);
        EventBus.getInstance().addListener(CommonEvents.NEWS_READY, this);
        EventBus.getInstance().addListener(CommonEvents.NEWS_PENDING, this);

        // activity destroy, which takes this plugin off the bus
        EventBus.getInstance().addListener(CommonEvents.MAIN_ACTIVITY_ON_DESTROY, this);
    }

    @Override
    public void onEvent(int eventType, Object eventData) {
        switch (eventType) {
            case CommonEvents.MANUAL_NEWS_BUTTON_READY:
                Logger.debug(TAG, "MANUAL_NEWS_BUTTON_READY called");
                // The payload is cast to a ManualNewsButtonHandler; with reset false, a null
                // payload clears the controller's button.
                onButtonUpdate((ManualNewsButtonHandler) eventData, false);
                break;

            case CommonEvents.NEWS_PENDING:
                Logger.debug(TAG, "NEWS_PENDING called");
                // A null payload is dropped; any other payload is unboxed as a Boolean and passed
                // on as the pending flag.
                if (eventData != null) {
                    boolean pending = (Boolean) eventData;
                    if (controller != null) {
                        controller.onAutoNewsPending(pending);
                    }
                }
                break;

            case CommonEvents.NEWS_READY:
                Logger.debug(TAG, "NEWS_READY called");

                // On each NEWS_READY both managers are polled directly rather than read from the
                // payload, so the controller gets auto readiness as a boolean and the manual
                // placements' ready state as a string.
                if (autoNewsManager != null) {
                    boolean ready = autoNewsManager.isNewsReady();

                    if (controller != null) {
                        controller.onAutoNewsReady(ready);
                    }
                }

                if (manualNewsManager != null) {
                    String placementsS = manualNewsManager.getPlacementsReadyStateString();

                    if (controller != null) {
                        controller.onManualNewsReady(placementsS);
                    }
                }
                break;

            case CommonEvents.MAIN_ACTIVITY_ON_BACK_PRESSED: {
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_BACK_PRESSED called");
                onBackPressed();
                break;
            }
            // Resume and pause are only logged here; the work for them lives in onAppResume and
            // onAppPause, which are direct calls rather than bus events.
            case CommonEvents.MAIN_ACTIVITY_ON_RESUME:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_RESUME called");
                break;
            case CommonEvents.MAIN_ACTIVITY_ON_PAUSE:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_PAUSE called");
                break;
            // The plugin belongs to its activity, so it leaves the bus with it, and so does the
            // auto news manager that initNews made; a recreated activity constructs a new plugin.
            case CommonEvents.MAIN_ACTIVITY_ON_DESTROY:
                Logger.debug(TAG, "MAIN_ACTIVITY_ON_DESTROY called");
                EventBus.getInstance().removeListener(autoNewsManager);
                EventBus.getInstance().removeListener(this);
                break;
        }
    }

    @Override
    public void onNewsClosed(boolean manualNews) {
        Logger.debug(TAG, "onNewsClosed, manual: " + manualNews);
        boolean onPlacement = false;

        if (manualNews) {
            // The flag must be read before hide(), because the manual helper's hideImpl resets the
            // non-classic flag to false.
            onPlacement = manualNewsInteraction.isNonClassicEnabled();
            manualNewsSoftViewHelper.hide();
            // reset true makes onButtonUpdate look up the recommended button for the current news
            // context again, instead of clearing it.
            onButtonUpdate(null, true);
        } else {
            autoNewsSoftViewHelper.hide();
        }

        // The parent check makes removal a no-op when the layout was never attached or has already
        // been detached.
        if (newsPagerLayout != null && newsPagerLayout.getParent() != null) {
            ((ViewGroup) newsPagerLayout.getParent()).removeView(newsPagerLayout);
        }

        newsPager = null;
        newsPagerLayout = null;

        // placement news notify the controller with a short delay
        if (onPlacement) {
            // onPlacement can only be true on the manual branch, so the delayed callback always
            // reports manual news.
            final boolean manm = manualNews;
            // new Handler() binds to the calling thread's Looper, so this path needs a looper
            // thread such as the UI thread; the controller hears about the close 250 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (controller != null) {
                        controller.onNewsClosed(manm);
                    }
                }
            }, 250);
        } else {
            if (controller != null) {
                controller.onNewsClosed(manualNews);
            }
        }
    }

    @Override
    public void onNewsCreativeClicked(NewsInteraction newsInteraction,
                                      NewsContext newsContext, NewsCreativeHandler creativeHandler) {
        // Delegates the click to the interaction of the flow whose pager was clicked, passing the
        // activity along.
        newsInteraction.clicked(newsContext, creativeHandler, main);
    }

    /**
     * Order matters: createObjects allocates, applyProperties wires, and initObjects builds the
     * helpers and calls init. Only then is newsEnabled set and the deferred calls replayed: new
     * session first, then grid ready, then first scene init.
     */
    public void initNews(OnNewsPluginController controller, BigQueryTracker bqTracker) {
        this.controller = controller;
        this.bqTracker = bqTracker;
        Logger.debug(TAG, "init news started");
        createObjects();
        applyProperties();
        initObjects();

        newsEnabled = true;

        if (newSessionPending) {
            newSessionPending = false;
            onNewSession();
        }

        // The flag is not cleared here; onGridReady clears it itself now that newsEnabled is true.
        if (pendingGridReady) {
            onGridReady();
        }

        if (firstSceneInitPending) {
            firstSceneInitPending = false;
            onFirstSceneInit();
        }
    }

    /**
     * Before initNews this only records the call, so several early calls collapse into a single
     * replay.
     */
    public void onGridReady() {
        if (newsEnabled) {
            pendingGridReady = false;
            Logger.debug(TAG, "onGridReady");
            newsGridDataProxy.onGridReady();
        } else {
            Logger.debug(TAG, "onGridReady pending");
            pendingGridReady = true;
        }
    }

    /**
     * Early calls only set the flag, so several of them collapse into a single replay from
     * initNews.
     */
    public void onFirstSceneInit() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onFirstSceneInit();
        } else {
            firstSceneInitPending = true;
        }
    }

    /**
     * The grid reporter hears about the resume first; then newsHelper decides whether this resume
     * starts a new session, which is deferred through newSessionPending when news is not yet
     * enabled.
     */
    public void onAppResume() {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppResume();
        }

        boolean newSession = newsHelper.startSession();

        if (newSession) {
            if (newsEnabled) {
                onNewSession();
            } else {
                newSessionPending = true;
            }
        }
    }

    /**
     * Only a pause with exiting false ends the helper's session; an exiting pause leaves the
     * session as is.
     */
    public void onAppPause(boolean exiting) {
        if (newsEnabled && gridDataEventReporter != null) {
            gridDataEventReporter.onAppPause(exiting);
        }

        // An open pager closes itself on pause when its news asks for it (after a click).
        if (newsPager != null) {
            newsPager.onPause();
        }

        if (!exiting) {
            newsHelper.endSession();
        }
    }

    /**
     * Reached from onAppResume or from the replay in initNews; forwards the new session to auto
     * news and the grid reporter.
     */
    protected void onNewSession() {
        if (autoNewsManager != null) {
            autoNewsManager.onNewSession();
        }
        if (gridDataEventReporter != null) {
            gridDataEventReporter.onNewSession();
        }
    }

    /**
     * Only allocates. The two news reporters get the activity as context at once, and all other
     * links are set in applyProperties.
     */
    protected void createObjects() {

        newsGridDataProxy = new NewsGridDataProxy();
        gridDataEventReporter = new GridDataEventReporter();

        autoNewsManager = new AutoNewsManager();
        autoNewsDataParser = new AutoNewsDataParser();
        autoNewsCreativeDataParser = new AutoNewsCreativeDataParser();
        autoNewsInteraction = new AutoNewsInteraction();
        autoNewsEventReporter = new AutoNewsEventReporter();
        autoNewsEventReporter.setContext(main);

        manualNewsManager = new ManualNewsManager();
        manualNewsDataParser = new ManualNewsDataParser();
        manualNewsCreativeDataParser = new ManualNewsCreativeDataParser();
        manualNewsInteraction = new ManualNewsInteraction();
        manualNewsEventReporter = new ManualNewsEventReporter();
        manualNewsEventReporter.setContext(main);

        promoCreativeImageCachePool = new PromoCreativeImageCachePool();
        promoCreativeImageHandlerPool = new PromoCreativeImageHandlerPool();
        Logger.debug(TAG, "init news: objects created");
    }

    /**
     * Wires the two flows in parallel. Each manager gets the shared grid proxy, its own parser and
     * reporter, the shared image handler pool and the activity. bqTracker must already be set by
     * initNews, because the three reporters receive it here.
     */
    protected void applyProperties() {

        newsGridDataProxy.setGridDataEventReporter(gridDataEventReporter);
        newsGridDataProxy.setContext(main);

        gridDataEventReporter.setBigQueryTracker(bqTracker);
        gridDataEventReporter.setContext(main);

        autoNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsManager.setNewsDataParser(autoNewsDataParser);
        autoNewsManager.setNewsEventReporter(autoNewsEventReporter);
        autoNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        autoNewsManager.setContext(main);

        autoNewsDataParser.setCreativeDataParser(autoNewsCreativeDataParser);

        autoNewsInteraction.setNewsManager(autoNewsManager);
        autoNewsInteraction.setNewsEventReporter(autoNewsEventReporter);

        autoNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        autoNewsEventReporter.setBigQueryTracker(bqTracker);

        manualNewsManager.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsManager.setNewsDataParser(manualNewsDataParser);
        manualNewsManager.setNewsEventReporter(manualNewsEventReporter);
        manualNewsManager.setImageHandlerPool(promoCreativeImageHandlerPool);
        manualNewsManager.setContext(main);

        manualNewsDataParser.setCreativeDataParser(manualNewsCreativeDataParser);

        manualNewsInteraction.setNewsManager(manualNewsManager);
        manualNewsInteraction.setNewsEventReporter(manualNewsEventReporter);

        manualNewsEventReporter.setNewsGridDataProxy(newsGridDataProxy);
        manualNewsEventReporter.setBigQueryTracker(bqTracker);

        promoCreativeImageHandlerPool.setCachePool(promoCreativeImageCachePool);

        Logger.debug(TAG, "init news: properties set");
    }

    protected void initObjects() {
        // showInternal copies the helper's non-classic flag and placement id into the interaction
        // before opening. If the pager cannot open, the controller is told that manual news
        // closed.
        manualNewsSoftViewHelper = new ManualNewsSoftViewHelper(main,
                R.id.news_view_pager) {

            @Override
            protected void showInternal() {
                super.showInternal();
                manualNewsInteraction.setNonClassicEnabled(nonClassicEnabled);
                manualNewsInteraction.setPlacementId(placementId);
                boolean opened = openNews(manualNewsManager, manualNewsInteraction);

                if (!opened && controller != null) {
                    controller.onNewsClosed(true);
                }
            }

            // Closes any open pager and clears the placement state, so a later classic open starts
            // without a placement id.
            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
                manualNewsInteraction.setNonClassicEnabled(false);
                manualNewsInteraction.setPlacementId(null);
            }
        };

        // Same as the manual helper but without placement state; a failed open reports auto news
        // closed.
        autoNewsSoftViewHelper = new AutoNewsSoftViewHelper(main,
                R.id.news_view_pager) {

            @Override
            protected void showInternal() {
                super.showInternal();
                boolean opened = openNews(autoNewsManager, autoNewsInteraction);

                if (!opened && controller != null) {
                    controller.onNewsClosed(false);
                }
            }

            @Override
            public void hideImpl() {
                if (newsPager != null) {
                    newsPager.closeNewsPager();
                }
            }
        };

        // init runs only after both helpers exist and every setter has run, with the grid reporter
        // and proxy initialized before the managers that hold them.
        gridDataEventReporter.init();

        newsGridDataProxy.init();

        autoNewsManager.init();

        manualNewsManager.init();

        Logger.debug(TAG, "init news: objects initialized");
    }

    /**
     * When manual news is not set up or not ready, the controller gets an immediate manual close
     * instead of a view being shown.
     */
    public void openManualNews() {
        Logger.debug(TAG, "openManualNews");

        if (manualNewsManager == null || !manualNewsManager.isNewsReady()) {
            if (controller != null) {
                controller.onNewsClosed(true);
            }
        } else {
            manualNewsSoftViewHelper.show();
        }
    }

    /**
     * Same as openManualNews, but shows in non-classic mode; the placement id reaches the
     * interaction through showInternal.
     */
    public void openManualNewsOnPlacement(String placementId) {
        Logger.debug(TAG, "openManualNewsOnPlacement " + placementId);

        if (manualNewsManager == null || !manualNewsManager.isNewsReady()) {
            if (controller != null) {
                controller.onNewsClosed(true);
            }
        } else {
            manualNewsSoftViewHelper.showNonClassic(placementId);
        }
    }

    /**
     * After show(), the controller gets onAutoNewsReady(false), so its ready state clears once the
     * news is on screen.
     */
    public void openAutoNews() {
        Logger.debug(TAG, "openAutoNews");

        if (autoNewsManager == null || !autoNewsManager.isNewsReady()) {
            if (controller != null) {
                controller.onNewsClosed(false);
            }
        } else {
            autoNewsSoftViewHelper.show();

            if (controller != null) {
                controller.onAutoNewsReady(false);
            }
        }
    }

    /**
     * Returns true only when a shown soft view takes the press. Manual news is checked before auto
     * news, so if both were shown only manual would get it.
     */
    public boolean onBackPressed() {
        if (!newsEnabled) {
            Logger.debug(TAG, "Back pressed not handled");
            return false;
        }

        if (manualNewsSoftViewHelper != null
                && manualNewsSoftViewHelper.isShown()) {
            Logger.debug(TAG, "Back pressed handled by manual news");
            manualNewsSoftViewHelper.onBackPressed();
            return true;
        }

        if (autoNewsSoftViewHelper != null
                && autoNewsSoftViewHelper.isShown()) {
            Logger.debug(TAG, "Back pressed handled by auto news");
            autoNewsSoftViewHelper.onBackPressed();
            return true;
        }
        Logger.debug(TAG, "Back pressed not handled");
        return false;
    }

    public void manualNewsButtonVisible() {
    }

    /**
     * Inflates the pager layout, gives it to a new NewsPagerController with this plugin as its
     * callback, and adds it over the activity content at full size. Any exception is logged and
     * turned into false, which the soft view helpers report to the controller as a close.
     */
    protected boolean openNews(NewsManager newsManager, NewsInteraction newsInteraction) {
        if (newsManager != null && newsManager.isNewsReady()) {
            try {
                Logger.debug(TAG, "Start to open news");
                newsPagerLayout = main.getLayoutInflater().inflate(R.layout.news_view_pager, null);
                newsPager = new NewsPagerController(main, this, newsPagerLayout, newsInteraction);
                ViewGroup.LayoutParams layoutParams =
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                main.getWindow().addContentView(newsPagerLayout, layoutParams);
                Logger.debug(TAG, "Done open news");
                return true;
            } catch (Exception e) {
                Logger.debug(TAG, "Failed to open news", e);
            }
        } else {
            Logger.debug(TAG, "Failed to open news, not ready");
        }
        return false;
    }

    /**
     * Decides which manual button image goes to the controller. For example, a null handler with
     * reset false clears the button, while reset true or a non-null handler leads to a lookup of
     * the recommended upcoming handler for the current news context.
     */
    protected void onButtonUpdate(ManualNewsButtonHandler buttonHandler, boolean reset) {
        if (manualNewsInteraction != null) {
            if (buttonHandler == null && !reset) {
                currentButtonHandler = null;
                if (controller != null) {
                    controller.onManualNewsBtnUpdate(null, null);
                }
            } else {
                NewsContext newsContext = manualNewsInteraction.getNewsManager()
                        .getCurrentNewsContext();
                ManualNewsData newsData = newsContext == null ? null : (ManualNewsData) newsContext
                        .getData();

                // A placement policy that leaves out DEFAULT hides the button; a null policy or
                // null news data is treated as allowing it.
                if (newsData != null
                        && newsData.getPlacementPolicy() != null
                        && !newsData.getPlacementPolicy().contains(
                        ManualNewsPlacementPolicy.DEFAULT)) {
                    Logger.debug(TAG, "Default placement not enabled");

                    if (controller != null) {
                        controller.onManualNewsBtnUpdate(null, null);
                    }
                } else {

                    ManualNewsButtonHandler handler =
                            newsContext == null ? null : manualNewsInteraction
                                    .getRecommendedUpcomingButtonHandler(newsContext);

                    // Reference comparison: an unchanged handler sends nothing, so the controller
                    // hears only about changes.
                    if (handler == currentButtonHandler) {
                        Logger.debug(TAG, "Same button handler");
                    } else {
                        currentButtonHandler = handler;
                        Logger.debug(TAG, "New button handler");

                        if (currentButtonHandler == null) {
                            if (controller != null) {
                                controller.onManualNewsBtnUpdate(null, null);
                            }
                        } else {
                            Logger.debug(TAG, "New non-null button handler");

                            // "default" is sent when the handler has no cached image file path;
                            // the effect sent is always null.
                            String buttonImg = "default";
                            String buttonEffect = null;

                            if (currentButtonHandler.getButtonImageHandler() != null
                                    && currentButtonHandler.getButtonImageHandler().getCache()
                                    .getFilePath() != null) {
                                buttonImg = currentButtonHandler.getButtonImageHandler()
                                        .getCache().getFilePath();
                            }

                            if (controller != null) {
                                controller.onManualNewsBtnUpdate(buttonImg, buttonEffect);
                            }
                        }
                    }
                }
            }
        }
    }
}
