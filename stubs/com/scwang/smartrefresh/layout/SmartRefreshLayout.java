// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh.layout.SmartRefreshLayout): pull down to refresh, pull up or scroll to the end to load more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;
    private ClassicsHeader header;
    private ClassicsFooter footer;
    private View content;
    private boolean refreshEnabled = true, loadMoreEnabled = true, dragging;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    /** The content's shift: positive while pulled down, negative while pulled up. */
    private int state = IDLE, offset;
    private float downY;
    private final int touchSlop;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof ClassicsHeader) {
            header = (ClassicsHeader) child;
        } else if (child instanceof ClassicsFooter) {
            footer = (ClassicsFooter) child;
        } else {
            content = child;
            if (child instanceof RecyclerView) {
                ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView view, int dx, int dy) {
                        if (dy > 0 && state == IDLE && loadMoreEnabled && !view.canScrollVertically(1)) load();
                    }
                });
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (header == null) addView(new ClassicsHeader(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (footer == null) addView(new ClassicsFooter(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChildWithMargins(child, widthSpec, 0, heightSpec, 0);
            if (child == content) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft(), top = getPaddingTop() + offset;
        if (content != null) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = left + lp.leftMargin, ct = top + lp.topMargin;
            content.layout(cl, ct, cl + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
        if (header != null) header.layout(left, top - header.getMeasuredHeight(), left + header.getMeasuredWidth(), top);
        if (footer != null) {
            int bottom = getHeight() - getPaddingBottom() + offset;
            footer.layout(left, bottom, left + footer.getMeasuredWidth(), bottom + footer.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && state == IDLE) {
            dragging = pull(event.getY() - downY) != 0;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == IDLE) {
                    move(pull(event.getY() - downY) / 2);
                    if (header != null) header.show(offset > 0 && offset >= header.getHeight(), false);
                    if (footer != null) footer.show(offset < 0 && -offset >= footer.getHeight(), false);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (state != IDLE) return true;
                if (offset > 0 && header != null && offset >= header.getHeight()) {
                    state = REFRESHING;
                    move(header.getHeight());
                    header.show(true, true);
                    if (refreshListener != null) refreshListener.onRefresh(this);
                } else if (offset < 0 && footer != null && -offset >= footer.getHeight()) {
                    load();
                } else {
                    move(0);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The part of a drag that may move the content: down to refresh at the top, up to load at the end. */
    private float pull(float dy) {
        if (content == null || Math.abs(dy) <= touchSlop) return 0;
        if (dy > 0) return refreshEnabled && !content.canScrollVertically(-1) ? dy : 0;
        return loadMoreEnabled && !content.canScrollVertically(1) ? dy : 0;
    }

    private void load() {
        state = LOADING;
        if (footer != null) {
            move(-footer.getHeight());
            footer.show(true, true);
        }
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    private void move(float to) {
        offset = (int) to;
        requestLayout();
    }

    @Override
    public RefreshLayout finishRefresh() {
        // Snaps back at once with no finished text, unlike SmartRefreshLayout's finishRefresh(),
        // which waits briefly and animates the header away.
        if (state == REFRESHING) {
            state = IDLE;
            move(0);
        }
        if (header != null) header.show(false, false);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        // Also instant, where the library's finishLoadMore() delays and animates the footer away.
        if (state == LOADING) {
            state = IDLE;
            move(0);
        }
        if (footer != null) footer.show(false, false);
        return this;
    }

    @Override
    public RefreshLayout setEnableRefresh(boolean enabled) {
        refreshEnabled = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        loadMoreEnabled = enabled;
        return this;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
