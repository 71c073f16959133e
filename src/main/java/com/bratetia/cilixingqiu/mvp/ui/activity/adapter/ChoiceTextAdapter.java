/*
 * Renders ChoiceBean titles as plain text, in the theme color when chosen and the main color
 * otherwise, and passes taps with the item's data index to an optional listener.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.List;

public class ChoiceTextAdapter extends BaseQuickAdapter<ChoiceBean, BaseViewHolder> {
    private OnTextClickListener listener;

    public ChoiceTextAdapter(@Nullable List<ChoiceBean> data) {

        super(R.layout.item_choice_text, data);
    }
    public void setListener(OnTextClickListener listener) {
        this.listener = listener;
    }
    @Override
    protected void convert(BaseViewHolder helper, ChoiceBean item) {
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.head_txt_option);
        title.setText(item.getTitle());
        // Both branches set the color, so a reused row never keeps the other state's color.
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(R.color.theme_color));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.main_color));
        }
        // Rows bound while no listener is set get no click handler until they are bound again.
        if (listener != null) {
            // The position is captured at bind time, after subtracting getHeaderLayoutCount().
            title.setOnClickListener(v1 -> {
                listener.onTextClick(position);
            });
        }
    }
    /**
     * Receives the index into the data list, not the layout position.
     */
    public interface OnTextClickListener {
        void onTextClick(int position);
    }
}
