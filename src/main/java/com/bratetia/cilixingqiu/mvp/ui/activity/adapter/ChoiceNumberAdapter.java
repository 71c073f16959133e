/*
 * Shows ChoiceBean items as small cells that display either the item's region label or its 1-based
 * number. The chosen cell gets the theme text color and a drawable background, the others
 * main-colored text on white. A tap calls onLinkClick when the item has a non-empty source and
 * onChoiceClick otherwise, each with the item's index in the data list.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.List;

public class ChoiceNumberAdapter extends BaseQuickAdapter<ChoiceBean, BaseViewHolder> {
    private OnChoiceClickListener listener;

    public ChoiceNumberAdapter(@Nullable List<ChoiceBean> data) {

        super(R.layout.item_choice_number, data);
    }
    public void setListener(OnChoiceClickListener listener) {
        this.listener = listener;
    }
    @Override
    protected void convert(BaseViewHolder helper, ChoiceBean item) {
        // Header views are subtracted so the index matches the data list.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.choice_number);
        String text = "";
        // Null and empty regions both fall back to the number: data index 4 with no region shows
        // "5".
        if (item.getRegion()!=null && !"".equals(item.getRegion())){
            // Region labels are drawn at text size 14.
            title.setTextSize(14);
            text = item.getRegion();
        }else {
            text = ""+(position+1);
        }
        title.setText(text);
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(R.color.theme_color));
            title.setBackground(mContext.getResources().getDrawable(R.drawable.tabbar_bg_on));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.main_color));
            title.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        if (listener != null) {
            // The handler is picked at bind time from the item's source, so a later change to
            // source only takes effect on the next bind.
            title.setOnClickListener(((item.getSource()!=null && !"".equals(item.getSource())) ? (v -> listener.onLinkClick(position)) : (v ->listener.onChoiceClick(position))));
        }
    }
    public interface OnChoiceClickListener {
        void onLinkClick(int position);
        void onChoiceClick(int position);
    }
}
