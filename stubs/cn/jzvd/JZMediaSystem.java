// Stand-in for the jiaozi player's media engine JZMediaSystem: plays through android.media.MediaPlayer.
package cn.jzvd;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class JZMediaSystem implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer player;
    private Jzvd view;

    /**
     * Here the MediaPlayer is set up on the caller's thread, while the library's JZMediaSystem
     * does this work on a HandlerThread of its own.
     */
    public void prepare(Jzvd view, String url) {
        release();
        this.view = view;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            // reported later, as a failing source is
            MediaPlayer failed = player;
            new Handler(Looper.getMainLooper()).post(() -> onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        }
    }

    public void start() {
        if (player != null) player.start();
    }

    public void pause() {
        if (player != null) player.pause();
    }

    public void release() {
        if (player != null) player.release();
        player = null;
        view = null;
    }

    public int position() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int duration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        mp.start();
        view.onPrepared();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) view.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) view.onError();
        return true;
    }
}
