// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter : one layout per row, headers and footers.
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no empty view, load-more footer, item animation or click listeners, all of which
 * the library's adapter offers.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER = 0x111, FOOTER = 0x333, ROW = 0;
    private final int layoutResId;
    private final List<T> data;
    /** The context rows are inflated in. */
    protected Context mContext;
    private LinearLayout headers, footers;

    public BaseQuickAdapter(int layoutResId, @Nullable List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(K helper, T item);

    /** 1 while there is a header, else 0; row positions are shifted by it. */
    public int getHeaderLayoutCount() {
        return headers == null || headers.getChildCount() == 0 ? 0 : 1;
    }

    private int footerCount() {
        return footers == null || footers.getChildCount() == 0 ? 0 : 1;
    }

    public void addHeaderView(View header) {
        if (headers == null) headers = box(header.getContext());
        headers.addView(header);
        if (headers.getChildCount() == 1) notifyItemInserted(0); else notifyItemChanged(0);
    }

    public void addFooterView(View footer) {
        if (footers == null) footers = box(footer.getContext());
        footers.addView(footer);
        int position = getHeaderLayoutCount() + data.size();
        if (footers.getChildCount() == 1) notifyItemInserted(position); else notifyItemChanged(position);
    }

    public void removeAllHeaderView() {
        if (getHeaderLayoutCount() == 0) return;
        headers.removeAllViews();
        notifyItemRemoved(0);
    }

    public void removeAllFooterView() {
        if (footerCount() == 0) return;
        footers.removeAllViews();
        notifyItemRemoved(getHeaderLayoutCount() + data.size());
    }

    private static LinearLayout box(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    @Override
    public int getItemCount() {
        return getHeaderLayoutCount() + data.size() + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderLayoutCount()) return HEADER;
        return position - getHeaderLayoutCount() < data.size() ? ROW : FOOTER;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view;
        if (viewType == ROW) {
            view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false);
        } else {
            // a holder of its own around the header (footer) box, which each bind moves into it
            view = new FrameLayout(mContext);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Always a plain BaseViewHolder in this stub, unlike the library's adapter, which builds
        // an instance of the K subclass by reflection.
        return (K) new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        if (holder.getItemViewType() == ROW) {
            convert(holder, data.get(position - getHeaderLayoutCount()));
            return;
        }
        View box = holder.getItemViewType() == HEADER ? headers : footers;
        if (box.getParent() != holder.itemView) {
            if (box.getParent() != null) ((ViewGroup) box.getParent()).removeView(box);
            ((FrameLayout) holder.itemView).addView(box);
        }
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
