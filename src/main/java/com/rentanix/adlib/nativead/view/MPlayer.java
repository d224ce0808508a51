/*
 * A TextureView that plays a looping, muted video ad on its own surface. Playback needs both a
 * ready surface texture and a local path for the video: when the surface appears, the view looks
 * the remote URL up in AdCache and either calls startPlayer or starts a VideoDownloadTask given
 * this view. startPlayer builds a fresh MediaPlayer, registers it with AdCache and picks the data
 * source from the form of the path. When the surface is destroyed, the player is handed back to
 * AdCache through releasePlayer.
 */
package com.rentanix.adlib.nativead.view;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.rentanix.adlib.nativead.AdCache;
import com.rentanix.adlib.nativead.util.VideoDownloadTask;
import com.rentanix.adlib.util.LogUtil;

public class MPlayer extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Set in onSurfaceTextureAvailable; startPlayer returns early while either field is unset or
     * false.
     */
    private SurfaceTexture surfaceTexture;
    private Boolean surfaceAvailable = false;
    /**
     * The current player, or null when none is running; each startPlayer replaces it.
     */
    MediaPlayer player;

    public MPlayer(Context context) {
        super(context);
        this.setSurfaceTextureListener(this);
    }

    public String videoPath = null;
    /**
     * Filled from AdCache; it stays null until the video is cached, and startPlayer refuses to run
     * while it is null.
     */
    public String localPath = null;

    int surfaceWidth = 0;
    int surfaceHeight = 0;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surfaceTexture = surface;
        surfaceAvailable = true;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        // The cache is queried again here because a download started by setVideoPath may have
        // finished before the surface became available.
        if (videoPath != null) {
            localPath = AdCache.getInstance().getLocalPath(videoPath);
            if (localPath == null) {
                VideoDownloadTask vdt = new VideoDownloadTask(this);
                vdt.execute(videoPath);
            }else{
                startPlayer();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing the flag first makes any later startPlayer call return at once, instead of
        // wrapping a texture that is being torn down.
        surfaceAvailable = false;
        releasePlayer();
        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // returns.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void releasePlayer() {
        if(player != null){
            // The player goes to AdCache.removePlayer rather than being released here, which keeps
            // it paired with the addPlayer call in startPlayer.
            AdCache.getInstance().removePlayer(player);
        }
        player = null;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        localPath = AdCache.getInstance().getLocalPath(videoPath);
        if (localPath == null) {
            new VideoDownloadTask().execute(videoPath);
        }
    }

    /**
     * 실제 플레이어를 시작하는 코드
     */
    public final void startPlayer() {
        if (!this.surfaceAvailable) {
            return;
        }
        try {
            if (surfaceTexture == null) {
                return;
            }
            if (localPath == null) {
                LogUtil.getInstance().logError(this.getClass(), "vpath cannot be null.");
                return;
            }
            Surface s = new Surface(surfaceTexture);
            if (player != null) {
                // The old player is removed from AdCache before a new one replaces it, so the
                // cache does not keep a stale entry.
                releasePlayer();
            }
            player = new MediaPlayer();
            player.setSurface(s);
            s.release();
            AdCache.getInstance().addPlayer(player);

            if(localPath.startsWith("http://")){
                player.setDataSource(getContext().getApplicationContext(), Uri.parse(localPath));
            }else {
                // Relative paths are read from the app's assets
                boolean fromAsset = !localPath.startsWith("/");
                if (fromAsset) {
                    AssetFileDescriptor afd = getContext().getAssets().openFd(localPath);
                    // The offset and length are passed because an asset file descriptor can point
                    // into a larger packed file; the descriptor is closed once the player has its
                    // data.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    player.setDataSource(localPath);
                }
            }
            player.setLooping(true);
            // prepareAsync returns at once, and playback starts only in onPrepared, after the
            // volume is set.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Boolean mute = true;

                    MPlayer mp1 = MPlayer.this;

                    if (mp1.player != null) {
                        float volume = 1;
                        // With volume 1, vol is log(1)/log(100) = 0, so the unmuted branch would
                        // give 1 - 0 = 1; because mute is true, both channels are set to 0.
                        final float vol = (float) (Math.log(volume) / Math.log(100));
                        if(mute){
                            mp1.player.setVolume(0,0);
                        }else {
                            mp1.player.setVolume(1 - vol, 1 - vol);
                        }
                    }
                    mp.start();
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.getInstance().logMessage(this.getClass(), "MediaPlayer onError - what:" + what + ", extra:" + extra);
                    // Returning false marks the error as unhandled, so MediaPlayer goes on to its
                    // completion callback, and none is set here.
                    return false;
                }
            });

        } catch (Exception e) {
            // Any failure, such as an asset or file that cannot be opened, is only logged; the
            // player stays registered in AdCache.
            LogUtil.getInstance().logException(this.getClass(), e);
        }
    }
}
