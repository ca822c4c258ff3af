/*
 * Plays a remote video with the platform's MediaPlayer onto a TextureView and reports what happens
 * to a VideoCallbackListener. preparePlayer creates the view once and hands it to the listener,
 * then builds a new MediaPlayer and prepares it asynchronously. onPrepared seeks to the saved
 * position, starts playback and begins a progress poll on the main thread. releasePlayer saves the
 * position and frees the player, so pause followed by resume continues where playback stopped,
 * while completion and stopVideo reset the position to zero. The mute flag is shared by the
 * constructor, toggleSound and applyVolume, and it is kept in the player preferences.
 */
package com.cybeto.sdk.adunit.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.cybeto.sdk.adunit.AbstractVideoPlayer;
import com.cybeto.sdk.adunit.VideoCallbackListener;
import com.cybeto.sdk.adunit.VideoPlayerInterface;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.GameWallConfiguration;

/**
 * The video ad unit's player: the video at a URL played on a TextureView with the platform's
 * MediaPlayer, reporting start, buffering, progress, end and errors to its listener. The mute
 * choice is kept in the player preferences.
 */
public class ExoVideoPlayer extends AbstractVideoPlayer implements VideoPlayerInterface {

    private static final String TAG = ExoVideoPlayer.class.getName();
    /**
     * Period of the progress poll: four updates a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Told when the game wall behind the video should refresh. */
    public interface GameWallCallback {
        void refreshGameWall();
    }

    private final Activity activity;
    private final String videoUrl;
    private final VideoCallbackListener listener;
    private final GameWallCallback gameWallCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private Surface surface;
    private MediaPlayer player;
    /**
     * Milliseconds from which the next prepare resumes; releasePlayer saves it only when the
     * player is prepared, so a release during buffering keeps the earlier value.
     */
    private long position;
    private boolean mute;
    private boolean prepared;
    private boolean started;
    /**
     * Set on completion and cleared only by replayVideo; while it is set, onResume does not
     * rebuild the player.
     */
    private boolean finished;
    private int progress;

    /**
     * The poll reschedules itself only while playing; once paused, released or finished, it stops
     * until onPrepared posts it again. While the duration is not positive it skips the callbacks
     * but keeps polling.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && player.isPlaying()) {
                long pos = player.getCurrentPosition();
                long total = player.getDuration();
                if (total > 0) {
                    // The product is formed in long before dividing: a position of 15000 ms in a
                    // 60000 ms video gives 25, with 45000 left, and 599 of 1000 truncates to 59.
                    progress = (int) (100 * pos / total);
                    listener.onProgress(pos, total);
                    listener.onTimeToEndUpdate(total - pos);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public ExoVideoPlayer(Activity activity, String videoUrl, long startPosition, boolean mute, boolean autoReplay,
            boolean showControls, VideoCallbackListener listener, GameWallConfiguration.VideoPrequalGlobalConfig config,
            GameWallCallback gameWallCallback) {
        this.activity = activity;
        this.videoUrl = videoUrl;
        this.position = startPosition;
        // Muted when the caller asks for it or the stored preference says so; passing false cannot
        // override a stored mute.
        this.mute = mute || activity.getSharedPreferences(PREF_COM_PLAYER, Context.MODE_PRIVATE)
                .getBoolean(PREF_PLAYER_MUTE_CONF_KEY, false);
        this.listener = listener;
        this.gameWallCallback = gameWallCallback;
    }

    @Override
    protected void preparePlayer() {
        // The view is created and handed to the listener only once; later prepares on resume or
        // replay reuse it and its surface.
        if (textureView == null) {
            textureView = new TextureView(activity);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                    // The surface and the player can arrive in either order; whichever comes
                    // second connects them, here or in the prepare step below.
                    surface = new Surface(texture);
                    if (player != null) {
                        player.setSurface(surface);
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                    // Returning true lets the TextureView release the texture; the surface is
                    // cleared so a new player is not attached to it.
                    surface = null;
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                }
            });
            listener.onSurfaceView(textureView);
        }
        player = new MediaPlayer();
        // A new player is not prepared yet; the listener shows buffering until onPrepared.
        prepared = false;
        listener.onBuffer(true);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                listener.onBuffer(false);
                applyVolume();
                // A saved position makes playback continue from there; zero starts from the
                // beginning.
                if (position > 0) {
                    mp.seekTo((int) position);
                }
                mp.start();
                // onVideoStart fires only for the first start, not after a resume or a replay,
                // since started is never reset.
                if (!started) {
                    started = true;
                    listener.onVideoStart();
                }
                handler.post(progressTask);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The position is reset so a later prepare starts from the beginning, and progress
                // is forced to 100 whatever the last poll read.
                finished = true;
                progress = 100;
                position = 0;
                listener.onVideoEnd(progress, false);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.debug(TAG, "Player error {0} {1}", what, extra);
                // Releasing saves the last position when prepared; returning true marks the error
                // as handled, so MediaPlayer does not also call the completion listener.
                releasePlayer();
                listener.onError("Player error " + what + "/" + extra, false);
                return true;
            }
        });
        try {
            player.setDataSource(videoUrl);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepareAsync();
        } catch (Exception e) {
            Logger.debug(TAG, e, "Cannot play {0}", videoUrl);
            releasePlayer();
            listener.onError(String.valueOf(e.getMessage()), true);
        }
    }

    @Override
    protected void releasePlayer() {
        // The poll is removed first so it never touches a released player.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            if (prepared) {
                position = player.getCurrentPosition();
            }
            player.release();
            player = null;
            prepared = false;
        }
    }

    private void applyVolume() {
        if (player != null) {
            // Volume is either 0 or 1, the same on both channels.
            float volume = mute ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void onResume() {
        // A finished video stays stopped, and a live player is not replaced.
        if (!finished && player == null) {
            preparePlayer();
        }
    }

    @Override
    public void onPause() {
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Besides releasing, destroy tells the game wall behind the video to refresh, when a
        // callback was given.
        if (gameWallCallback != null) {
            gameWallCallback.refreshGameWall();
        }
    }

    @Override
    public void stopVideo() {
        releasePlayer();
        // Only the position is reset, so the next resume starts from the beginning; finished is
        // left as it is.
        position = 0;
    }

    @Override
    public void replayVideo() {
        // Resets position, progress and finished before preparing, so the video plays from the
        // start and the poll reports again from zero.
        releasePlayer();
        position = 0;
        progress = 0;
        finished = false;
        preparePlayer();
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public boolean isFinishedPlaying() {
        return finished;
    }

    @Override
    public boolean toggleSound(boolean forceMute) {
        // forceMute always mutes; otherwise the flag flips. With mute false and forceMute false,
        // mute becomes true and false is returned. commit writes the choice synchronously, and the
        // constructor reads it back.
        mute = forceMute || !mute;
        activity.getSharedPreferences(PREF_COM_PLAYER, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_PLAYER_MUTE_CONF_KEY, mute).commit();
        applyVolume();
        return !mute;
    }
}
