/*
 * Binds each LinkBean to an item_link row. The title is shown only when it is non-empty, the
 * number goes in sub_title, and isChoice() sets the selected colours. On each bind, when a
 * listener is set, convert adds a click handler that reports the header-adjusted index through
 * LinkClickListener. It also adds a long-click handler that shows the title in a snackbar through
 * ArmsUtils. SimpleLinkAdapter reuses the same LinkClickListener interface for its clicks.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.jess.arms.utils.ArmsUtils;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 带标题的链接列表的adapter
 */
public class LinkAdapter extends BaseQuickAdapter<LinkBean, BaseViewHolder> {
    /**
     * The data list, which may be null, goes to the base adapter with the item_link layout.
     */
    public LinkAdapter(@Nullable List<LinkBean> data) {
        super(R.layout.item_link, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LinkBean item) {
        // The position is captured at bind time, offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        LinearLayout linearLayout = helper.getView(R.id.item_link);
        TextView title = helper.getView(R.id.head_txt_option);
        // A null or empty title sets the view to GONE, so the row takes up no space for it.
        // Otherwise the title is set and made visible again, which matters for a recycled row that
        // was hidden before.
        if (item.getTitle() != null && !"".equals(item.getTitle())) {
            title.setText(item.getTitle());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        TextView message = helper.getView(R.id.sub_title);
        // When the number is null, sub_title's text is not set during this bind.
        if (item.getNumber() != null) {
            message.setText(item.getNumber());
        }
        // Selected rows get a plain background colour and unselected rows get the btn drawable.
        // Both branches replace the background, so a recycled row never keeps the other state's
        // look.
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(R.color.white));
            message.setTextColor(mContext.getResources().getColor(R.color.white));
            linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.selected_bg));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.main_color));
            message.setTextColor(mContext.getResources().getColor(R.color.main_color));
            linearLayout.setBackground(mContext.getResources().getDrawable(R.drawable.btn));
        }
        // The long-click handler is set only in this block too, so with no listener neither the
        // click nor the long click is wired, even though the long click never calls the listener.
        if (listener != null) {
            helper.getView(R.id.item_link).setOnClickListener(v ->
                    listener.onItemClick(position));
            // A long click with a non-null title passes the title to ArmsUtils.snackbarText and
            // consumes the event. It does not call the listener. The title is read again at click
            // time, not taken from content.
            String content = item.getTitle();
            helper.getView(R.id.item_link).setOnLongClickListener(content != null ?
                    v -> {
                        ArmsUtils.snackbarText(item.getTitle());
                        return true;
                    } : v -> false
            );
        }
    }

    /**
     * Null until setListener is called. convert checks it on each bind before adding handlers.
     */
    private LinkClickListener listener;

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    /**
     * Also used as SimpleLinkAdapter's listener type. The position passed in excludes header rows.
     */
    public interface LinkClickListener {
        void onItemClick(int position);
    }
}
