/*
 * Builds its own view tree in code: a black frame holding a full-size VideoView and three buttons
 * that start hidden. onCreate wires the listeners and starts playback of the model's picked media
 * file at once. The prepared listener records the MediaPlayer for muting and fires the start
 * events once; the completion listener reports completion and may close. The template drives the
 * buttons and the click through the VASTCommunication methods, which may arrive off the UI thread,
 * and close() is the one exit that reports vastClose().
 */
package com.ixtenix.ads.s2s.presenters.vast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ixtenix.ads.s2s.presenters.vast.interfaces.MainCommunication;
import com.ixtenix.ads.s2s.presenters.vast.interfaces.VASTCommunication;

import java.util.List;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Plays the media file of an S2S VAST ad full screen. The presenter (found through Communication
 * by the id in the intent) gets this activity as its VASTCommunication target, so the template can
 * enable the close, replay and mute buttons and the click; the activity tells the template about
 * playback through JavaScript calls: vastStarted(), vastComplete(), vastClick() and vastClose(),
 * and fires the ad's impression, start, complete and click tracking URLs.
 */
public class O7VASTAdActivity extends Activity implements VASTCommunication {

    /**
     * Intent extra holding the presenter id that showAd put in Communication.
     */
    public static final String EXTRA_ID = "o7VastPresenterId";

    private MainCommunication mainCommunication;
    private VideoView videoView;
    private Button closeButton;
    private Button replayButton;
    private Button muteButton;
    /**
     * Null until the video is prepared; the mute button only changes the volume once it is set.
     */
    private MediaPlayer mediaPlayer;
    private boolean muted;
    private boolean clickEnabled;
    /**
     * Stays true for the activity's life, so only the first prepare fires impression and start
     * tracking.
     */
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainCommunication = Communication.getInstance(getIntent().getStringExtra(EXTRA_ID));
        // Without a mapped presenter (for example after cleanUp removed it), a player or a parsed
        // model, there is nothing to play, so the activity closes without reporting anything.
        if (mainCommunication == null || mainCommunication.getVastPlayer() == null
                || mainCommunication.getVastPlayer().getVastModel() == null) {
            finish();
            return;
        }
        // setVisible posts to the UI thread, which is busy in onCreate, so a template call made
        // right after this registration runs only after the buttons below exist.
        mainCommunication.registerTarget(this);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        closeButton = addButton(root, "X", Gravity.TOP | Gravity.END);
        replayButton = addButton(root, "Replay", Gravity.BOTTOM | Gravity.START);
        muteButton = addButton(root, "Mute", Gravity.BOTTOM | Gravity.END);
        setContentView(root);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts from the first frame; start tracking and vastStarted() are not sent
                // again, because onPrepared returns early once started is true.
                videoView.seekTo(0);
                videoView.start();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                if (mediaPlayer != null) {
                    // Sets volume 0 on both channels when muted and full volume (1) otherwise; a
                    // press before the video is prepared only flips the flag.
                    mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the template calls enableClick are ignored.
                if (clickEnabled) {
                    fire(model().getVideoClicks().getClickTracking());
                    mainCommunication.execJS("vastClick()");
                    String clickUrl = mainCommunication.getClickUrl();
                    // With no click URL the tap is still tracked and reported, but no viewer is
                    // opened.
                    if (clickUrl != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
                    }
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Stored on every prepare, so muting acts on the current player.
                mediaPlayer = mp;
                if (started) {
                    return;
                }
                started = true;
                fire(model().getImpressions());
                fire(model().getTrackingUrls().get(TRACKING_EVENTS_TYPE.start));
                mainCommunication.execJS("vastStarted()");
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fire(model().getTrackingUrls().get(TRACKING_EVENTS_TYPE.complete));
                mainCommunication.execJS("vastComplete()");
                // Completion tracking and vastComplete() are sent first, and close posts its work
                // afterwards, so the template hears vastComplete() before vastClose().
                if (mainCommunication.closeUponCompletion()) {
                    close();
                }
            }
        });
        // The picked media file is the one VASTPlayer chose during loading; playback starts at
        // once, before any button is shown.
        videoView.setVideoURI(Uri.parse(model().getPickedMediaFileURL()));
        videoView.start();
    }

    private VASTModel model() {
        return mainCommunication.getVastPlayer().getVastModel();
    }

    /** Fires the ad's tracking URLs of an event. */
    private static void fire(List<String> urls) {
        // A null list, as when the model has no URLs of that event type, fires nothing.
        if (urls != null) {
            for (String url : urls) {
                HttpTools.httpGetURL(url);
            }
        }
    }

    private Button addButton(FrameLayout root, String text, int gravity) {
        Button button = new Button(this);
        button.setText(text);
        // Every button starts hidden, and only the template's enable calls show them.
        button.setVisibility(View.GONE);
        root.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    @Override
    public void disableReplayButton() {
        setVisible(replayButton, false);
    }

    @Override
    public void enableReplayButton() {
        setVisible(replayButton, true);
    }

    @Override
    public void disableMuteButton() {
        setVisible(muteButton, false);
    }

    @Override
    public void enableMuteButton() {
        setVisible(muteButton, true);
    }

    @Override
    public void enableCloseButton() {
        setVisible(closeButton, true);
    }

    @Override
    public void enableClick() {
        clickEnabled = true;
    }

    /**
     * The template's calls come off the UI thread.
     */
    private void setVisible(final View view, final boolean visible) {
        // View changes must run on the UI thread, so the change is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against a second close, for example the close button pressed while
                // completion also closes, so vastClose() is sent only once.
                if (!isFinishing()) {
                    mainCommunication.execJS("vastClose()");
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the close button is shown, so the user cannot leave the ad
        // earlier than the template allows.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            close();
        }
    }

    /**
     * Hides the video, for an end card shown on top of it.
     */
    @Override
    public void makeBlank() {
        setVisible(videoView, false);
    }

    @Override
    public Context getContext() {
        return this;
    }
}
