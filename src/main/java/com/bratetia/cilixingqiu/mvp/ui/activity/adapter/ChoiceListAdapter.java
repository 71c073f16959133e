/*
 * Lists ChoiceBean titles as chips: a chosen item gets white text on the theme color, the others
 * chip-colored text on a gray background. A tap on a title reports the item's index in the data
 * list, with header views not counted, to an optional listener.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.List;

public class ChoiceListAdapter extends BaseQuickAdapter<ChoiceBean, BaseViewHolder> {
    private OnNumberClickListener listener;

    public ChoiceListAdapter(@Nullable List<ChoiceBean> data) {
        super(R.layout.item_choice_list, data);
    }

    public void setListener(OnNumberClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, ChoiceBean item) {
        // Subtracting header views turns the layout position into a data index: with one header,
        // layout position 3 gives index 2.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.choice_text);
        LinearLayout layout = helper.getView(R.id.background);
        title.setText(item.getTitle());
        // Each branch sets both text and background color, so a reused row never keeps an earlier
        // item's look.
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(R.color.white));
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.theme_color));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.chip_text));
            layout.setBackgroundColor(mContext.getResources().getColor(R.color.gray_bg));
        }
        // The check runs at bind time, so rows bound before a listener is set get no click handler
        // until they are bound again.
        if (listener != null) {
            title.setOnClickListener(v1 -> listener.onNumberClick(position));
        }
    }

    public interface OnNumberClickListener {
        void onNumberClick(int position);
    }
}
