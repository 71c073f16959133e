/*
 * Binds each MsgBean to an item_msg row, showing a cover loaded by Glide, the title, a status
 * badge and status text, the subtitle and an HTML brief. The cover ImageView keeps its bound
 * position under the image_tag key, so a view reused for another row has its pending Glide request
 * cleared first. The status text and badge are derived from getNumber() by substring checks. A
 * MsgClickListener set through setListener gets the header-adjusted index for both a click and a
 * long click on item_media.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import java.util.List;

/**
 * 影视条目列表的adapter
 */
public class MsgAdapter extends BaseQuickAdapter<MsgBean, BaseViewHolder> {
    /**
     * The data list, which may be null, is handed to the base adapter with the item_msg layout.
     */
    public MsgAdapter(@Nullable List<MsgBean> data) {
        super(R.layout.item_msg, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MsgBean item) {
        // The index is computed once per bind. The click lambdas capture it, and it is also stored
        // in the image tag for the reuse check.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();

        final ImageView imageView = helper.getView(R.id.iv_cover);
        // The empty placeholder is set before the reuse check and the load, so a row with no cover
        // URL ends up showing the placeholder.
        helper.setImageResource(R.id.iv_cover, R.drawable.empty);
        // 如果imageview的tag存在且与当前位置不同，则说明imageview出现重用了
        if (imageView.getTag(R.id.image_tag) != null && (int) imageView.getTag(R.id.image_tag) != position) {
            // 清除imageview的图片
            Glide.with(mContext).clear(imageView);
        }
        // Glide loads only when the cover is a non-empty string. With no cover, the placeholder
        // set above stays.
        if (item.getCover() != null && !"".equals(item.getCover())) {
            Glide.with(mContext).load(item.getCover()).into(imageView);
        }
        // 把position保存到imageview的tag中
        imageView.setTag(R.id.image_tag, position);

        //标题
        ((TextView) helper.getView(R.id.head_txt_option)).setText(item.getTitle());

        //连载情况
        TextView statusTV = helper.getView(R.id.sub_title);
        // The status text is reset to visible and empty on every bind. Only the 至第 and 年代 branches
        // below put text into it.
        statusTV.setVisibility(View.VISIBLE);
        statusTV.setText("");

        TextView statusBtn = helper.getView(R.id.type_text);
        // The button is made visible again on every bind because the 年代 branch sets it to GONE. A
        // recycled row would otherwise keep it hidden.
        statusBtn.setVisibility(View.VISIBLE);

        // getNumber() is read without a null check, so it must not be null. The checks run in
        // order, and anything unmatched is labelled 完结. For example, "更新至第12集" gives the button
        // 连载中 and the text "更新12集".
        if (item.getNumber().contains("至第")) {
            statusBtn.setText("连载中");
            statusTV.setText(item.getNumber().replace("至第", ""));
            statusBtn.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.theme_color));
        } else if (item.getNumber().contains("预告")) {
            statusBtn.setText("预告");
            statusBtn.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.colorAccent));
        } else if (item.getNumber().contains("年代")) {
            statusBtn.setText("");
            statusBtn.setVisibility(View.GONE);
            statusTV.setText(item.getNumber());
        } else {
            statusBtn.setText("完结");
            statusBtn.setBackgroundColor(MyApplication.getContext().getResources().getColor(R.color.finished_color));
        }

        //副标题
        TextView subtitleTV = helper.getView(R.id.subtitle);
        // When the subtitle is null, the text is not set during this bind.
        if (item.getSubtitle() != null) {
            subtitleTV.setText(item.getSubtitle());
        }

        //简介
        ((TextView) helper.getView(R.id.summary)).setText(Html.fromHtml(item.getBrief()));

        // Handlers are added only when a listener is set. With no listener, convert adds neither
        // handler.
        if (listener != null) {
            // Handlers are attached only when getView returns a view for that id.
            if (helper.getView(R.id.item_media) != null)
                helper.getView(R.id.item_media).setOnClickListener(v -> listener.onItemClick(position));

            // A non-null title makes the long click consume the event and call onItemLongClick. A
            // null title sets a non-consuming handler on the same view instead.
            if (item.getTitle() != null) {
                if (helper.getView(R.id.item_media) != null)
                    helper.getView(R.id.item_media).setOnLongClickListener(v -> {
                        listener.onItemLongClick(position);
                        return true;
                    });
            } else {
                if (helper.getView(R.id.item_media) != null)
                    helper.getView(R.id.item_media).setOnLongClickListener(v -> false);
            }
        }
    }

    /**
     * Null until setListener is called. convert reads it on each bind.
     */
    private MsgClickListener listener;

    public void setListener(MsgClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks get the same header-adjusted index. onItemLongClick is called only for items
     * whose title is non-null.
     */
    public interface MsgClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }
}
