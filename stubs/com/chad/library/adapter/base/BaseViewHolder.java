// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder (obfuscated com.chad.library.a.a.b): a row's views by id.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View view) {
        super(view);
    }

    /** The view with this id in the row (getView). */
    @SuppressWarnings("unchecked")
    public <V extends View> V a(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    /** setImageResource */
    public BaseViewHolder c(int viewId, int resId) {
        ((ImageView) a(viewId)).setImageResource(resId);
        return this;
    }

    /** setText */
    public BaseViewHolder d(int viewId, CharSequence text) {
        ((TextView) a(viewId)).setText(text);
        return this;
    }

    /** setVisible: shown, or invisible keeping its place. */
    public BaseViewHolder e(int viewId, boolean visible) {
        a(viewId).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }
}
