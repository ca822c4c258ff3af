/*
 * Shows a full-screen dialog that lists offers and starts the one the player taps, and claims the
 * rewards waiting for the app. The two constructors choose the mode. Without a publisher, only
 * local offers appear and the wall counts as started at once. With one, the shared
 * DefaultPublisher is configured and started asynchronously; its finish callback sets started,
 * recomputes availability and replays any claim that arrived too early. Availability changes,
 * visibility and rewards all reach the host through Bee7GameWallManager. The dialog field is the
 * one record of whether the wall is open, kept by show, close and hide, and resume, pause and
 * destroy pass the host's lifecycle to the publisher.
 */
package com.cybeto.gamewall;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybeto.gamewall.interfaces.Bee7GameWallManager;
import com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferDefaultIconListener;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The game wall: a full-screen list of the publisher's offers (and the app's own local ones),
 * each started by a tap. It claims the rewards that advertiser apps send in the intent's
 * bee7claimdata, and tells its manager of rewards, of offers becoming available and of showing
 * and closing.
 */
public class GameWallImpl {

    private static final String TAG = GameWallImpl.class.getName();

    private final Activity activity;
    private final Bee7GameWallManager manager;
    private final DefaultPublisher publisher;
    private final List<AppOffer> localOffers;
    /**
     * Read only when show builds the dialog, so a change while the wall is open takes effect at
     * the next show.
     */
    private boolean immersiveMode;
    /**
     * Last value reported to manager.onAvailableChange; it starts false, so a wall that never has
     * offers never reports anything.
     */
    private boolean available;
    /**
     * True once the publisher's start has finished, or at once when there is no publisher; until
     * then claims are parked in claimPending and pendingClaim.
     */
    private boolean started;
    /**
     * Kept apart from pendingClaim so that a claim asked for with no intent data still runs (with
     * null) after the start.
     */
    private boolean claimPending;
    /**
     * Holds only the latest non-null claim data: a newer Uri overwrites an older one, and a later
     * call with no data leaves it as it is.
     */
    private Uri pendingClaim;
    /**
     * Non-null exactly while the wall is shown; show returns early on it and the cancel listener
     * compares against it.
     */
    private Dialog dialog;
    private Bee7GameWallViewsInterface viewsInterface;
    /**
     * Also set for every tapped offer when there is no publisher, because startOffer then always
     * starts the offer as an inner app.
     */
    private boolean startingMinigame;
    private boolean notificationShowing;

    /**
     * A wall of the local offers only (no API key).
     */
    public GameWallImpl(Activity activity, Bee7GameWallManager manager, List<AppOffer> localOffers) {
        this.activity = activity;
        this.manager = manager;
        this.publisher = null;
        // A null list becomes an empty one so getOffers can always copy it; a given list is kept
        // by reference, so later changes to it appear at the next getOffers.
        this.localOffers = localOffers != null ? localOffers : new ArrayList<AppOffer>();
        // With no publisher there is nothing to wait for; an empty list reports nothing, since
        // available is already false.
        this.started = true;
        setAvailable(!this.localOffers.isEmpty());
    }

    /**
     * Configures the process-wide DefaultPublisher with context, API key and test vendor before
     * starting it; availability is first reported only when the start finishes.
     */
    public GameWallImpl(Activity activity, Bee7GameWallManager manager, String apiKey, String testVendorId,
            List<AppOffer> localOffers) {
        this.activity = activity;
        this.manager = manager;
        this.localOffers = localOffers != null ? localOffers : new ArrayList<AppOffer>();
        this.publisher = DefaultPublisher.getInstance();
        publisher.setContext(activity);
        publisher.setApiKey(apiKey);
        publisher.setTestVendorId(testVendorId);
        // Only onFinish sets started; onError just logs, so on that path claims stay parked and
        // availability is not recomputed here.
        publisher.start(new TaskFeedback<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(Boolean results) {
            }

            @Override
            public void onFinish(Boolean enabled) {
                Logger.debug(TAG, "Publisher started, enabled={0}", enabled);
                // The enabled flag is not checked; availability follows the offers the publisher
                // returns now.
                started = true;
                updateAvailable();
                // A claim asked for before the start is replayed once; both fields are cleared
                // before claim runs so the same claim cannot be replayed twice.
                if (claimPending) {
                    claimPending = false;
                    Uri claim = pendingClaim;
                    pendingClaim = null;
                    claim(claim);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.warn(TAG, e, "Publisher not started");
            }
        });
    }

    /**
     * Builds a fresh list on every call, with local offers ahead of the publisher's: with 2 local
     * and 3 publisher offers, rows 0 and 1 are local and rows 2 to 4 come from the publisher.
     * Lookups by id also see local offers first.
     */
    private List<AppOffer> getOffers() {
        List<AppOffer> offers = new ArrayList<AppOffer>(localOffers);
        if (publisher != null) {
            offers.addAll(publisher.getAppOffers());
        }
        return offers;
    }

    private void updateAvailable() {
        setAvailable(!getOffers().isEmpty());
    }

    /**
     * Only a change reaches the manager: going from false to true calls onAvailableChange(true)
     * once, and a second true does nothing.
     */
    private void setAvailable(boolean available) {
        if (this.available != available) {
            this.available = available;
            manager.onAvailableChange(available);
        }
    }

    // ---------------------------------------------------------------- rewards

    /**
     * Claims the rewards waiting for the app, with the one in the intent's data (its
     * bee7claimdata parameter) if any, once the publisher has started.
     */
    public void checkForClaimData(Intent intent) {
        // Only a hierarchical URI that carries a bee7claimdata parameter counts. The short-circuit
        // keeps getQueryParameter from being called on an opaque URI, where it throws
        // UnsupportedOperationException.
        Uri data = intent == null ? null : intent.getData();
        if (data != null && (!data.isHierarchical() || data.getQueryParameter("bee7claimdata") == null)) {
            data = null;
        }
        if (data != null) {
            // taken once: the same intent is not claimed again
            intent.setData(null);
        }
        // Without a publisher there is nothing to claim from, even though the data has already
        // been taken off the intent.
        if (publisher == null) {
            return;
        }
        // Even with null data a claim runs, so every call after the start also claims the rewards
        // already waiting.
        if (started) {
            claim(data);
        } else {
            claimPending = true;
            if (data != null) {
                pendingClaim = data;
            }
        }
    }

    /**
     * Each reward in the results goes to manager.onGiveReward in iteration order; a failed claim
     * only logs, so the manager hears nothing of it.
     */
    private void claim(Uri data) {
        publisher.claimAllRewards(data, new TaskFeedback<RewardCollection>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(RewardCollection rewards) {
                for (Reward reward : rewards) {
                    Logger.debug(TAG, "Claimed {0}", reward);
                    manager.onGiveReward(reward);
                }
            }

            @Override
            public void onFinish(RewardCollection all) {
            }

            @Override
            public void onError(Exception e) {
                Logger.warn(TAG, e, "Rewards not claimed");
            }
        });
    }

    /**
     * Tells the player what the reward gave.
     */
    public void showReward(Reward reward, Activity activity) {
        // The amount and then the name fill the string's format arguments; the name falls back to
        // the reward's app id when there is no localized name.
        String text = activity.getString(R.string.bee7_reward_text, reward.getVirtualCurrencyAmount(),
                reward.getLocalizedName() != null ? reward.getLocalizedName() : reward.getAppId());
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- the wall

    public void show(Activity activity) {
        // A second show while the wall is open does nothing, so there is never a second dialog or
        // a second impression.
        if (dialog != null) {
            return;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createView(activity));
        // A cancel, such as the back key, dismisses the dialog and then asks close for the
        // manager's consent. If the manager agreed, hide has cleared the dialog field. If it
        // refused, the field still holds this same dialog, which is shown again to keep the wall
        // open.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                close();
                if (dialog != null && dialog == d) {
                    dialog.show();
                }
            }
        });
        if (immersiveMode) {
            Utils.setImmersiveModeFlags(dialog.getWindow().getDecorView());
        }
        dialog.show();
        if (publisher != null) {
            publisher.onGameWallImpression(DefaultPublisher.GAMEWALL_AD_UNIT);
        }
        manager.onVisibleChange(true, true);
    }

    /**
     * Builds the title, a scrolling list of rows and a close button. Each call fetches the offers
     * again and reports an impression for every row, so updateView reports them again.
     */
    private View createView(final Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(activity);
        title.setText(R.string.bee7_gamewall_title);
        root.addView(title);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        List<AppOffer> offers = getOffers();
        List<AppOfferWithResult> shown = new ArrayList<AppOfferWithResult>(offers.size());
        for (int i = 0; i < offers.size(); i++) {
            final AppOffer offer = offers.get(i);
            final AppOfferWithResultImpl offerWithResult = new AppOfferWithResultImpl(offer);
            // The position pair is (0, i), with i the row's index in the combined list of local
            // and publisher offers.
            offerWithResult.setGameWallPosition(new Pair<Integer, Integer>(0, i));
            offerWithResult.setLayoutType(GameWallConfiguration.LayoutType.PORTRAIT);
            offerWithResult.setUnitType(GameWallConfiguration.UnitType.OFFER);
            offerWithResult.setVideoOffered(false);
            shown.add(offerWithResult);

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            final ImageView icon = new ImageView(activity);
            // The listener fills the icon whenever it runs, which may be after the row has been
            // added.
            offer.getDefaultIconBitmap(activity, AppOffer.IconUrlSize.SMALL, new AppOfferDefaultIconListener() {
                @Override
                public void onDefaultIcon(Bitmap bitmap) {
                    icon.setImageBitmap(bitmap);
                }
            });
            row.addView(icon);
            Button button = new Button(activity);
            button.setText(offer.getLocalizedName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row keeps its own offerWithResult, so a tap reports the same position
                    // and types that were set for that row.
                    startOffer(offer, offerWithResult);
                }
            });
            row.addView(button);
            list.addView(row);
        }
        // The publisher is told of offer impressions only when at least one row exists.
        if (publisher != null && !shown.isEmpty()) {
            publisher.onAppOffersImpression(shown, DefaultPublisher.GAMEWALL_AD_UNIT);
        }

        Button close = new Button(activity);
        close.setText(R.string.bee7_gamewall_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(close);
        return root;
    }

    /**
     * Starts the wall's offer with this id, as a tap on it would; false when there is none.
     */
    public boolean startAppOffer(String offerId) {
        // The first offer with the id wins, local offers first; the offerWithResult made here has
        // no position, layout or unit type, unlike the rows built in createView.
        for (AppOffer offer : getOffers()) {
            if (offer.getId().equals(offerId)) {
                startOffer(offer, new AppOfferWithResultImpl(offer));
                return true;
            }
        }
        return false;
    }

    /**
     * Every start is tagged DEFAULT_BTN. An inner app, or any offer when there is no publisher,
     * starts directly and sets startingMinigame. Any other offer goes through the publisher under
     * the wall's ad unit, and a failure only logs.
     */
    private void startOffer(AppOffer offer, AppOfferWithResult offerWithResult) {
        offerWithResult.setClickOrigin(Publisher.AppOfferStartOrigin.DEFAULT_BTN);
        if (publisher == null || offer.isInnerApp()) {
            startingMinigame = true;
            offer.startInnerApp();
            return;
        }
        publisher.startAppOffer(offer, offerWithResult, DefaultPublisher.GAMEWALL_AD_UNIT, new TaskFeedback<Void>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onResults(Void results) {
            }

            @Override
            public void onFinish(Void result) {
            }

            @Override
            public void onError(Exception e) {
                Logger.warn(TAG, e, "Offer not started");
            }
        });
    }

    /**
     * Closes the wall when the manager lets it.
     */
    private void close() {
        // The manager is asked only while the wall is open; when it answers false the dialog stays
        // and nothing is reported.
        if (dialog != null && manager.onGameWallWillClose()) {
            hide();
        }
    }

    /**
     * Unlike close, hide does not ask the manager: it always closes an open wall and reports the
     * close to the publisher and to the manager.
     */
    public void hide() {
        if (dialog == null) {
            return;
        }
        // The field is cleared before dismissing, so show and the cancel listener treat the wall
        // as closed from here on.
        Dialog d = dialog;
        dialog = null;
        d.dismiss();
        if (publisher != null) {
            publisher.onGameWallClose(DefaultPublisher.GAMEWALL_AD_UNIT);
        }
        manager.onVisibleChange(false, true);
    }

    /**
     * True when the wall was showing and took the back key (to close).
     */
    public boolean onBackPressed() {
        if (dialog == null) {
            return false;
        }
        // This returns true even when the manager refuses to close, because the back key was still
        // taken by the wall.
        close();
        return true;
    }

    /**
     * Lays the showing wall out anew (after a change of configuration).
     */
    public void updateView() {
        // Replacing the content rebuilds the rows from the current offers; when the wall is closed
        // the next show builds it anyway.
        if (dialog != null) {
            dialog.setContentView(createView(activity));
        }
    }

    public void setImmersiveMode(boolean immersiveMode) {
        this.immersiveMode = immersiveMode;
    }

    public void updatePromoConfiguration(String promoConfiguration) {
        if (publisher != null) {
            publisher.updatePromoConfiguration(promoConfiguration);
        }
    }

    public void requestAppOffersOfType(Publisher.AppOffersType type) {
        if (publisher != null) {
            publisher.requestAppOffersOfType(type);
        }
    }

    public void resume() {
        // Cleared on every resume; availability is rechecked only after the start, because until
        // then onFinish will do it.
        startingMinigame = false;
        if (publisher != null) {
            publisher.resume();
            if (started) {
                updateAvailable();
            }
        }
    }

    public void pause() {
        if (publisher != null) {
            publisher.pause();
        }
    }

    public void destroy() {
        // Unlike hide, this dismisses without telling the publisher or the manager that the wall
        // closed, then stops the publisher.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (publisher != null) {
            publisher.stop();
        }
    }

    /**
     * True from a tap on one of the game's own apps (minigames) until the next resume.
     */
    public boolean startingMinigame() {
        return startingMinigame;
    }

    public void setBee7GameWallViewsInterface(Bee7GameWallViewsInterface viewsInterface) {
        this.viewsInterface = viewsInterface;
    }

    /**
     * Whether the manager lets the wall's banner notification show (the wall shows none itself).
     */
    public void toggleNotificationShowing(boolean showing) {
        this.notificationShowing = showing;
    }

    public void onGameWallButtonImpression() {
        if (publisher != null) {
            publisher.onGameWallButtonImpression(DefaultPublisher.GAMEWALL_AD_UNIT);
        }
    }

    /**
     * The icon of the wall's offer with this id (its default icon), or null when there is none.
     */
    public Bitmap getAppOfferIcon(String offerId) {
        // The one-element array lets the anonymous listener store its result. The method returns
        // whatever was stored before it returns, and null when no offer has the id or no callback
        // has run yet. When several offers share the id, a later callback overwrites an earlier
        // one.
        final Bitmap[] icon = new Bitmap[1];
        for (AppOffer offer : getOffers()) {
            if (offer.getId().equals(offerId)) {
                offer.getDefaultIconBitmap(activity, AppOffer.IconUrlSize.LARGE, new AppOfferDefaultIconListener() {
                    @Override
                    public void onDefaultIcon(Bitmap bitmap) {
                        icon[0] = bitmap;
                    }
                });
            }
        }
        return icon[0];
    }

    public Bitmap getAppOfferIcon(Reward reward) {
        // This finds an icon only when some offer's id equals the reward's app id.
        return getAppOfferIcon(reward.getAppId());
    }

    // The player's age gate, gender and test variant go to the backend with the next fetch.

    public void setAgeGate(boolean ageGatePassed) {
        if (publisher != null) {
            // With no birth year given, null is passed in its place.
            publisher.setAgeGate(ageGatePassed, null);
        }
    }

    public void setAgeGate(boolean ageGatePassed, int birthYear) {
        if (publisher != null) {
            publisher.setAgeGate(ageGatePassed, birthYear);
        }
    }

    public void setUserGender(int gender) {
        if (publisher != null) {
            publisher.setUserGender(gender);
        }
    }

    public void setTestVariant(String testId) {
        if (publisher != null) {
            publisher.setTestVariant(testId);
        }
    }
}
