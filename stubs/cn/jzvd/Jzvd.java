// Stand-in for the jiaozi video player cn.jzvd.Jzvd (the build the app calls is in no served version): a player view over MediaPlayer.
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Jzvd extends FrameLayout {
    public static final int NORMAL = 0, PREPARING = 1, PLAYING = 3, PAUSE = 5, ERROR = 7;

    public static int J = 0;        // orientation in full screen (landscape)
    public static int K = 1;        // orientation otherwise (portrait)
    public static boolean M;        // Wi-Fi tip already shown (this player shows none)

    static cn.jzvd.l.m engine = new cn.jzvd.l.m();
    static Jzvd current, full;
    static boolean pausedByHost;

    public int b = NORMAL;          // state
    public ImageView e;             // start / pause
    public ProgressBar f;           // played percent
    public ImageView g;             // full screen
    protected final LinearLayout bar;
    final TextView title;
    String url;
    private ViewGroup home;
    private int homeIndex;
    private ViewGroup.LayoutParams homeParams;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (b != PLAYING) return;
            int d = engine.duration();
            if (d > 0) f.setProgress((int) (100L * engine.position() / d));
            handler.postDelayed(this, 300);
        }
    };

    public Jzvd(Context context) {
        this(context, null);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        e = button(android.R.drawable.ic_media_play);
        e.setOnClickListener(v -> startButton());
        f = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        f.setMax(100);
        bar.addView(f, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        g = button(android.R.drawable.ic_menu_crop);
        g.setOnClickListener(v -> fullscreen());
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private ImageView button(int icon) {
        ImageView v = new ImageView(getContext());
        v.setImageResource(icon);
        bar.addView(v);
        return v;
    }

    public static void setMediaInterface(cn.jzvd.l.m mediaInterface) {
        engine = mediaInterface;
    }

    /** setUp: the same source keeps playing, another one stops this player first. */
    public void P(String url, String title, int screen) {
        this.title.setText(title);
        if (url.equals(this.url) && b == PLAYING) return;
        if (current == this) stop();
        this.url = url;
        f.setProgress(0);
        state(NORMAL);
    }

    void startButton() {
        if (b == PLAYING) {
            engine.pause();
            state(PAUSE);
        } else if (b == PAUSE) {
            engine.start();
            state(PLAYING);
        } else if (b != PREPARING && url != null) {
            stop();
            current = this;
            f.setProgress(0);
            state(PREPARING);
            engine.prepare(this, url);
        }
    }

    void state(int state) {
        b = state;
        e.setImageResource(state == PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        handler.removeCallbacks(tick);
        if (state == PLAYING) handler.post(tick);
    }

    public void onPrepared() {
        state(PLAYING);
    }

    /** Playback done: back to the start state (progress 0), then {@link #ended()}. */
    public void onComplete() {
        stop();
        f.setProgress(0);
        ended();
    }

    public void onError() {
        stop();
        state(ERROR);
        ended();
    }

    protected void ended() {
    }

    /** Toggles full screen: the view moves into the activity's content view and back. */
    void fullscreen() {
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        if (!(c instanceof Activity)) return;
        Activity activity = (Activity) c;
        if (full == this) {
            ((ViewGroup) getParent()).removeView(this);
            home.addView(this, homeIndex, homeParams);
            full = null;
            activity.setRequestedOrientation(K);
        } else if (full == null && getParent() instanceof ViewGroup) {
            home = (ViewGroup) getParent();
            homeIndex = home.indexOfChild(this);
            homeParams = getLayoutParams();
            home.removeView(this);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            full = this;
            activity.setRequestedOrientation(J);
        }
    }

    private static void stop() {
        Jzvd playing = current;
        current = null;
        engine.release();
        if (playing != null) playing.state(NORMAL);
    }

    /** releaseAllVideos */
    public static void K() {
        stop();
        if (full != null) full.fullscreen();
    }

    /** backPress: leaves full screen if a player is in it. */
    public static boolean b() {
        if (full == null) return false;
        full.fullscreen();
        return true;
    }

    /** goOnPlayOnPause */
    public static void j() {
        if (current != null && current.b == PLAYING) {
            engine.pause();
            current.state(PAUSE);
            pausedByHost = true;
        }
    }

    /** goOnPlayOnResume */
    public static void k() {
        if (pausedByHost && current != null && current.b == PAUSE) {
            engine.start();
            current.state(PLAYING);
        }
        pausedByHost = false;
    }
}
