/*
 * Binds each MsgBean to an item_msg_image row, showing the title, an optional subtitle and a cover
 * loaded by Glide. As in MsgAdapter, the cover view's image_tag holds the bound position, so a
 * reused view has its earlier Glide request cleared before a new load. When a listener is set,
 * item_click reports the header-adjusted index through MsgImageClickListener. A click calls
 * onItemClick, and a long click calls onItemLongClick when the title is non-null.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import java.util.List;

/**
 * 带图片的条目列表的adapter
 */
public class MsgImageAdapter extends BaseQuickAdapter<MsgBean, BaseViewHolder> {
    /**
     * The data list, which may be null, goes to the base adapter with the item_msg_image layout.
     */
    public MsgImageAdapter(@Nullable List<MsgBean> data) {
        super(R.layout.item_msg_image, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MsgBean item) {
        // The click lambdas capture this index, and it is also stored in the image tag for the
        // reuse check.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        //标题
        TextView titleView = helper.getView(R.id.head_txt_option);
        titleView.setText(item.getTitle());
        //副标题
        TextView subtitleView = helper.getView(R.id.subtitle);
        // A null or empty subtitle sets the view to GONE. A non-empty subtitle makes it visible
        // again, which restores a recycled row that was hidden before.
        if (item.getSubtitle() != null && !item.getSubtitle().equals("")) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(item.getSubtitle());
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        final ImageView imageView = helper.getView(R.id.iv_cover);
        // The placeholder is set on every bind, before the reuse check and any load.
        helper.setImageResource(R.id.iv_cover, R.drawable.empty);
        // 如果imageview的tag存在且与当前位置不同，则说明imageview出现重用了
        if (imageView.getTag(R.id.image_tag) != null && (int) imageView.getTag(R.id.image_tag) != position) {
            // 清除imageview的图片
            Glide.with(mContext).clear(imageView);
        }
        // Loads only for a non-empty cover URL. Otherwise the empty placeholder stays.
        if (item.getCover() != null && !"".equals(item.getCover())) {
            Glide.with(mContext).load(item.getCover()).into(imageView);
        }
        // 把position保存到imageview的tag中
        imageView.setTag(R.id.image_tag, position);

        if (listener != null) {
            helper.getView(R.id.item_click).setOnClickListener(v ->
                    listener.onItemClick(position));
            // The title is read once here to choose the long-click handler. A non-null title gets
            // a consuming handler, and a null title gets one that returns false.
            String title = item.getTitle();
            helper.getView(R.id.item_click).setOnLongClickListener(title != null ?
                    v -> {
                        listener.onItemLongClick(position);
                        return true;
                    } : v -> false
            );
        }
    }

    /**
     * Null until setListener is called. convert adds no handlers while it is null.
     */
    private MsgImageClickListener listener;

    public void setListener(MsgImageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks get the row's index in the data list with header rows excluded.
     */
    public interface MsgImageClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
