/*
 * Binds each LinkBean to an item_simple_link row that shows only the number in sub_title.
 * isChoice() sets the selected text colour and background. It has no title and no long-click
 * handler, and the listener type comes from LinkAdapter. When that listener is set, a click on
 * item_link reports the header-adjusted index.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 链接列表的adapter
 */
public class SimpleLinkAdapter extends BaseQuickAdapter<LinkBean, BaseViewHolder> {
    /**
     * The data list, which may be null, is handed to the base adapter with the item_simple_link
     * layout.
     */
    public SimpleLinkAdapter(@Nullable List<LinkBean> data) {
        super(R.layout.item_simple_link, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LinkBean item) {
        // The position is captured at bind time, offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        LinearLayout linearLayout = helper.getView(R.id.item_link);
        TextView message = helper.getView(R.id.sub_title);
        // When the number is null, sub_title's text is not set during this bind.
        if (item.getNumber() != null) {
            message.setText(item.getNumber());
        }
        // Selected rows get the selected_bg colour. Unselected rows get the ex_btn drawable
        // instead of LinkAdapter's btn drawable.
        if (item.isChoice()) {
            message.setTextColor(mContext.getResources().getColor(R.color.white));
            linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_bg));
        } else {
            message.setTextColor(mContext.getResources().getColor(R.color.main_color));
            linearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.ex_btn));
        }
        if (listener != null) {
            helper.getView(R.id.item_link).setOnClickListener(v ->
                    listener.onItemClick(position));
        }
    }

    /**
     * Null until setListener is called. convert sets no click handler while it is null.
     */
    private LinkAdapter.LinkClickListener listener;

    public void setListener(LinkAdapter.LinkClickListener listener) {
        this.listener = listener;
    }
}
