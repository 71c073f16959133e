package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.List;

/**
 * List of titled choices. The chosen one is shown with inverted text and background colours.
 */
public class ChoiceListAdapter extends BaseQuickAdapter<ChoiceBean, BaseViewHolder> {
    private OnNumberClickListener listener;

    public ChoiceListAdapter(@Nullable List<ChoiceBean> data) {
        super(2131493037, data);
    }

    public void setListener(OnNumberClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChoiceBean item) {
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(2131296849);
        LinearLayout layout = helper.getView(2131296321);
        title.setText(item.getTitle());
        // Both branches set text and background colour because rows are recycled.
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(2131099705));
            layout.setBackgroundColor(mContext.getResources().getColor(2131099698));
        } else {
            title.setTextColor(mContext.getResources().getColor(2131099695));
            layout.setBackgroundColor(mContext.getResources().getColor(2131099692));
        }
        if (listener != null) {
            // Only the title reacts to clicks, not the surrounding layout.
            title.setOnClickListener(v1 -> listener.onNumberClick(position));
        }
    }

    public interface OnNumberClickListener {
        void onNumberClick(int position);
    }
}
