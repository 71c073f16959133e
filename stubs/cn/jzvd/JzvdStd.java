// Stand-in for the jiaozi standard player cn.jzvd.JzvdStd (the build the app calls is in no served version): Jzvd with a cast button and a listener.
package cn.jzvd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class JzvdStd extends Jzvd {
    /** Told when the cast button is pressed and when playback ends (completed, progress back to 0, or failed). */
    public interface OnJzvdListener {
        void onCastClick();

        void onPlayEnded();
    }

    private OnJzvdListener listener;
    private final TextView cast;

    public JzvdStd(Context context) {
        this(context, null);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
        cast = new TextView(context);
        cast.setText("投屏");
        cast.setTextColor(Color.WHITE);
        cast.setVisibility(View.GONE);
        cast.setOnClickListener(v -> listener.onCastClick());
        bar.addView(cast, bar.getChildCount() - 1);
    }

    public void setOnJzvdListener(OnJzvdListener listener) {
        this.listener = listener;
        cast.setVisibility(listener == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void ended() {
        if (listener != null) listener.onPlayEnded();
    }
}
