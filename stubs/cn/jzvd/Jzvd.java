// Stand-in for the jiaozi video player cn.jzvd.Jzvd (the build the app calls is in no served version): a player view over MediaPlayer.
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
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

    public static int FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    public static int NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static boolean WIFI_TIP_DIALOG_SHOWED;   // this player shows none

    static JZMediaSystem engine = new JZMediaSystem();
    static Jzvd current, full;
    static boolean pausedByHost;

    public int currentState = NORMAL;
    public ImageView startButton;       // start / pause
    public ProgressBar progressBar;     // played percent
    public ImageView fullscreenButton;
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
            if (currentState != PLAYING) return;
            int d = engine.duration();
            if (d > 0) progressBar.setProgress((int) (100L * engine.position() / d));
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
        startButton = button(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(v -> clickStart());
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        bar.addView(progressBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        fullscreenButton = button(android.R.drawable.ic_menu_crop);
        fullscreenButton.setOnClickListener(v -> fullscreen());
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private ImageView button(int icon) {
        ImageView v = new ImageView(getContext());
        v.setImageResource(icon);
        bar.addView(v);
        return v;
    }

    public static void setMediaInterface(JZMediaSystem mediaInterface) {
        engine = mediaInterface;
    }

    /** The same source keeps playing, another one stops this player first. */
    public void setUp(String url, String title, int screen) {
        // The screen argument is ignored in this stub, while the library's Jzvd stores it as the
        // player's screen mode.
        this.title.setText(title);
        if (url.equals(this.url) && currentState == PLAYING) return;
        if (current == this) stop();
        this.url = url;
        progressBar.setProgress(0);
        state(NORMAL);
    }

    void clickStart() {
        if (currentState == PLAYING) {
            engine.pause();
            state(PAUSE);
        } else if (currentState == PAUSE) {
            engine.start();
            state(PLAYING);
        } else if (currentState != PREPARING && url != null) {
            stop();
            current = this;
            progressBar.setProgress(0);
            state(PREPARING);
            engine.prepare(this, url);
        }
    }

    void state(int state) {
        currentState = state;
        startButton.setImageResource(state == PLAYING ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        handler.removeCallbacks(tick);
        if (state == PLAYING) handler.post(tick);
    }

    public void onPrepared() {
        state(PLAYING);
    }

    /** Playback done: back to the start state (progress 0), then {@link #ended()}. */
    public void onComplete() {
        // Ends in NORMAL in this stub, while the library's player moves to an auto-complete state
        // of its own.
        stop();
        progressBar.setProgress(0);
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
            activity.setRequestedOrientation(NORMAL_ORIENTATION);
        } else if (full == null && getParent() instanceof ViewGroup) {
            home = (ViewGroup) getParent();
            homeIndex = home.indexOfChild(this);
            homeParams = getLayoutParams();
            home.removeView(this);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            full = this;
            activity.setRequestedOrientation(FULLSCREEN_ORIENTATION);
        }
    }

    private static void stop() {
        Jzvd playing = current;
        current = null;
        engine.release();
        if (playing != null) playing.state(NORMAL);
    }

    public static void releaseAllVideos() {
        stop();
        if (full != null) full.fullscreen();
    }

    /** Leaves full screen if a player is in it. */
    public static boolean backPress() {
        if (full == null) return false;
        full.fullscreen();
        return true;
    }

    public static void goOnPlayOnPause() {
        if (current != null && current.currentState == PLAYING) {
            engine.pause();
            current.state(PAUSE);
            pausedByHost = true;
        }
    }

    public static void goOnPlayOnResume() {
        if (pausedByHost && current != null && current.currentState == PAUSE) {
            engine.start();
            current.state(PLAYING);
        }
        pausedByHost = false;
    }
}
