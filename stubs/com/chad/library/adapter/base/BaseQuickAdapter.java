// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter (obfuscated com.chad.library.a.a.a): one layout per row, headers and footers.
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER = 0x111, FOOTER = 0x333, ROW = 0;
    private final int layoutResId;
    private final List<T> mData;
    /** The context rows are inflated in (mContext). */
    protected Context v;
    private LinearLayout headers, footers;

    public BaseQuickAdapter(int layoutResId, @Nullable List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /** getHeaderLayoutCount: 1 while there is a header, else 0; row positions are shifted by it. */
    public int v() {
        return headers == null || headers.getChildCount() == 0 ? 0 : 1;
    }

    private int footerCount() {
        return footers == null || footers.getChildCount() == 0 ? 0 : 1;
    }

    public int addHeaderView(View header) {
        if (headers == null) headers = box(header.getContext());
        headers.addView(header);
        if (headers.getChildCount() == 1) notifyItemInserted(0); else notifyItemChanged(0);
        return headers.getChildCount() - 1;
    }

    /** addFooterView */
    public int f(View footer) {
        if (footers == null) footers = box(footer.getContext());
        footers.addView(footer);
        int position = v() + mData.size();
        if (footers.getChildCount() == 1) notifyItemInserted(position); else notifyItemChanged(position);
        return footers.getChildCount() - 1;
    }

    /** removeAllHeaderView */
    public void Q() {
        if (v() == 0) return;
        headers.removeAllViews();
        notifyItemRemoved(0);
    }

    /** removeAllFooterView */
    public void P() {
        if (footerCount() == 0) return;
        footers.removeAllViews();
        notifyItemRemoved(v() + mData.size());
    }

    private static LinearLayout box(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    @Override
    public int getItemCount() {
        return v() + mData.size() + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < v()) return HEADER;
        return position - v() < mData.size() ? ROW : FOOTER;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        v = parent.getContext();
        View view;
        if (viewType == HEADER || viewType == FOOTER) {
            view = viewType == HEADER ? headers : footers;
            if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        } else {
            view = LayoutInflater.from(v).inflate(layoutResId, parent, false);
        }
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        if (holder.getItemViewType() == ROW) convert(holder, mData.get(position - v()));
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == ROW ? 1 : grid.getSpanCount();
                }
            });
        }
    }
}
