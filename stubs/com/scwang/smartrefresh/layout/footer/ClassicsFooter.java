// Stand-in for SmartRefreshLayout's ClassicsFooter: the text shown below the content while pulling up.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A bare TextView with no arrow or progress icon, unlike the library's ClassicsFooter.
 */
public class ClassicsFooter extends TextView {
    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setMinHeight((int) (60 * getResources().getDisplayMetrics().density));
        show(false, false);
    }

    /** Pulled far enough to load on release, or loading. */
    public void show(boolean ready, boolean busy) {
        setText(busy ? "正在加载..." : ready ? "释放立即加载" : "上拉加载更多");
    }
}
