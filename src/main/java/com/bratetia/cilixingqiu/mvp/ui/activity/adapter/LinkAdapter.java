package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.jess.arms.utils.ArmsUtils;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 带标题的链接列表的adapter
 */
public class LinkAdapter extends BaseQuickAdapter<LinkBean, BaseViewHolder> {
    public LinkAdapter(@Nullable List<LinkBean> data) {
        super(2131492975, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LinkBean item) {
        // The position is captured at bind time, offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        LinearLayout linearLayout = helper.getView(2131296572);
        TextView title = helper.getView(2131296858);
        // A null or empty title hides the title view.
        if (item.getTitle() != null && !"".equals(item.getTitle())) {
            title.setText(item.getTitle());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        TextView message = helper.getView(2131296824);
        // With null text, the message keeps whatever text it already had.
        if (item.getNumber() != null) {
            message.setText(item.getNumber());
        }
        // Selection recolours both title and message and swaps the background between a colour and
        // a drawable.
        if (item.isChoice()) {
            title.setTextColor(mContext.getResources().getColor(2131099705));
            message.setTextColor(mContext.getResources().getColor(2131099705));
            linearLayout.setBackgroundColor(mContext.getResources().getColor(2131099693));
        } else {
            title.setTextColor(mContext.getResources().getColor(2131099697));
            message.setTextColor(mContext.getResources().getColor(2131099697));
            linearLayout.setBackground(mContext.getResources().getDrawable(2131230846));
        }
        if (listener != null) {
            helper.getView(2131296572).setOnClickListener(v ->
                    listener.onItemClick(position));
            // A long click with a non-null title passes the title to ArmsUtils.snackbarText and
            // consumes the event. It does not call the listener. The title is read again at click
            // time, not taken from content.
            String content = item.getTitle();
            helper.getView(2131296572).setOnLongClickListener(content != null ?
                    v -> {
                        ArmsUtils.snackbarText(item.getTitle());
                        return true;
                    } : v -> false
            );
        }
    }

    private LinkClickListener listener;

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    public interface LinkClickListener {
        void onItemClick(int position);
    }
}
