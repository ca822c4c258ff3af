/*
 * Plays a VPAID creative full screen for the ad registered in Comm under the intent's key.
 * onCreate runs only on a fresh start for an S2S clip: it builds a black layout holding a web view
 * and a hidden close button, registers itself as the ad's target and loads an inline page that
 * pulls in the creative. The ad then drives the screen through close, enableCloseButton and
 * makeBlank. The creative reports through event, and each event is relayed to the ad's template.
 * onDestroy tells the template to finish and starts the clip's closing routine off the UI thread.
 * Replay, mute and click are no-ops here.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.clips.S2SClips;

/**
 * Plays a VPAID ad (an interactive ad whose creative is a script) full screen in a web view. The ad
 * is the S2S clip registered under the intent's "adInstance" hash; the creative's events go to the
 * clip's template as the video player's do, and the close button appears when the ad allows it.
 */
public class O7VpaidAdActivity extends Activity implements Comm.O7VideoAdActivityInterface {
    private static final String TAG = "O7VpaidAdActivity";

    private String hash;
    private RelativeLayout rootLayout;
    private WebView webView;
    private ImageButton closeButton;
    private boolean closed;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hash = getIntent().getStringExtra("adInstance");
        Comm.CommIF comm = Comm.get(hash);
        // A saved state means the activity was recreated, and a null or unknown key also fails the
        // instanceof check; either way the activity finishes before building anything, which
        // leaves rootLayout null.
        if (savedInstanceState != null || !(comm instanceof S2SClips.LocalCommIF)) {
            finish();
            return;
        }
        S2SClips.LocalCommIF ad = (S2SClips.LocalCommIF) comm;

        rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // On Android, script in the page can reach only the methods marked @JavascriptInterface,
        // here event, through the name o7vpaid.
        webView.addJavascriptInterface(this, "o7vpaid");
        rootLayout.addView(webView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        closeButton = new ImageButton(this);
        closeButton.setImageResource(R.drawable.o7clips_btn_close);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        // Hidden until the ad calls enableCloseButton; back presses are ignored until then.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(closeButton, lp);

        // Registration comes before adStarted and the start events, so the ad can already call
        // back into this activity when they arrive.
        Comm.registerTarget(hash, this);
        ad.adStarted();

        // The creative gets its parameters and reports back through o7vpaid.event(name).
        String page = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
                + "<script src=\"" + ad.getMediaFile() + "\"></script></head><body style=\"margin:0\">"
                + "<script>var o7AdParameters = " + ad.getAdParams() + ";</script></body></html>";
        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
        Comm.execJS(hash, "start();");
        Comm.execJS(hash, "impression();");
    }

    /** An event of the creative ("completed", "click", ...) goes to the template as "name();". */
    @JavascriptInterface
    public void event(String name) {
        Logger.debug(TAG, "event " + name);
        // Only names made entirely of word characters are relayed, so "completed" becomes
        // "completed();", while a name holding punctuation or spaces is dropped rather than run as
        // script.
        if (name != null && name.matches("\\w+")) {
            Comm.execJS(hash, name + "();");
        }
    }

    @Override
    public void onBackPressed() {
        // Without a visible close button, back does nothing, so the ad cannot be left early.
        if (closeButton != null && closeButton.isShown()) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        // rootLayout is set only once onCreate passes its check, so an activity that finished
        // early sends nothing to the ad.
        if (hash != null && rootLayout != null) {
            Comm.execJS(hash, "finish();");
            // The closing routine runs on a separate thread so onDestroy on the UI thread does not
            // wait for it.
            Comm.submitCallAsync(hash, new Comm.CommRunnable() {
                @Override
                public void run(Comm.CommIF comm) {
                    ((S2SClips.LocalCommIF) comm).runDelayedClosingRoutine();
                }
            });
        }
    }

    @Override
    public void close() {
        // The ad may call close from another thread, so the work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The close button, back and the ad can each call close; the flag makes sure
                // "close();" is sent and finish is called only once.
                if (!closed) {
                    closed = true;
                    Comm.execJS(hash, "close();");
                    finish();
                }
            }
        });
    }

    @Override
    public void enableCloseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void enableReplayButton() {
    }

    @Override
    public void disableReplayButton() {
    }

    @Override
    public void enableClick() {
    }

    @Override
    public void enableMuteButton() {
    }

    @Override
    public void disableMuteButton() {
    }

    @Override
    public void makeBlank() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the whole layout, web view included, leaving only the window behind it.
                rootLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }
}
