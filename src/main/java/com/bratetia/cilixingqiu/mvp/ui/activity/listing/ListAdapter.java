/*
 * Binds each ListBean into a popular_item_layout row: title, subtitle and time, plus rate and peer
 * with their icons shown only when set, and link colors for clicked items. Row clicks go to the
 * adapter's own OnItemClickListener with the item's data index.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.List;

public class ListAdapter extends BaseQuickAdapter<ListBean, BaseViewHolder> {
    /**
     * Set through setOnItemClickListener; when null, rows get no click handler.
     */
    private OnItemClickListener clickListener;

    public ListAdapter(@Nullable List<ListBean> listBeans) {
        super(R.layout.popular_item_layout, listBeans);
    }

    @Override
    protected void convert(BaseViewHolder helper, ListBean item) {
        // The listener gets the layout position minus getHeaderLayoutCount(), fixed when the row is bound.
        int idx = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.title);
        title.setText(item.getTitle());
        TextView info = helper.getView(R.id.info);
        info.setText(item.getSubtitle());
        TextView time = helper.getView(R.id.state_text);
        time.setText(item.getTime());

        TextView rate = helper.getView(R.id.rate);
        ImageView rateLogo = helper.getView(R.id.rate_logo);
        // Both branches set visibility because rows are recycled; a null value must hide views a
        // previous item showed.
        if (item.getRate() != null) {
            rate.setText(item.getRate());
            rate.setVisibility(View.VISIBLE);
            rateLogo.setVisibility(View.VISIBLE);
        } else {
            rate.setVisibility(View.GONE);
            rateLogo.setVisibility(View.GONE);
        }
        TextView peer = helper.getView(R.id.peer);
        ImageView peerLogo = helper.getView(R.id.peer_logo);
        if (item.getPeer() != null) {
            peer.setText(item.getPeer());
            peer.setVisibility(View.VISIBLE);
            peerLogo.setVisibility(View.VISIBLE);
        } else {
            peer.setVisibility(View.GONE);
            peerLogo.setVisibility(View.GONE);
        }
        // Clicked items use the link color; the else branch restores the normal colors on recycled
        // rows.
        if (item.isClick()) {
            title.setTextColor(mContext.getResources().getColor(R.color.link));
            info.setTextColor(mContext.getResources().getColor(R.color.link));
        } else {
            title.setTextColor(mContext.getResources().getColor(R.color.black));
            info.setTextColor(mContext.getResources().getColor(R.color.gray));
        }
        // The handler is attached at bind time, so rows bound before a listener was set stay
        // without one until they are bound again.
        if (clickListener != null) {
            helper.getView(R.id.popular_item_view).setOnClickListener(view -> {
                clickListener.onItemClick(idx);
            });
        }
    }

    public void setOnItemClickListener(ListAdapter.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 创建一个回调接口
     */
    public interface OnItemClickListener {
        void onItemClick(int idx);
    }
}
