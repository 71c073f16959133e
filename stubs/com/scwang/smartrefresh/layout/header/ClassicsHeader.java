// Stand-in for SmartRefreshLayout's ClassicsHeader: the text shown above the content while pulling down.
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A bare TextView with no arrow, progress icon or last-update time, unlike the library's
 * ClassicsHeader.
 */
public class ClassicsHeader extends TextView {
    public ClassicsHeader(Context context) {
        this(context, null);
    }

    public ClassicsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * getResources().getDisplayMetrics().density));
        show(false, false);
    }

    /** Pulled far enough to refresh on release, or refreshing. */
    public void show(boolean ready, boolean busy) {
        setText(busy ? "正在刷新..." : ready ? "释放立即刷新" : "下拉可以刷新");
    }
}
