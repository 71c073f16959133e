/*
 * Builds and fills one page of a banner carousel from a MsgBean. createView inflates the item
 * layout once and caches its child views in fields; onBind then writes the bean's cover and text
 * into them for a position. The image view's R.id.image_tag holds the position last bound, so a
 * reused page showing a different position has its earlier Glide load cleared before a new one
 * starts. Clicks on the page's container report the position to an optional listener.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.zhouwei.mzbanner.holder.MZViewHolder;

/**
 * @Description:自定义轮播图ViewHolder
 */
public class BannerHolder implements MZViewHolder<MsgBean> {

    private LinearLayout container;
    private ImageView imageView;
    private TextView typeView;
    private TextView titleView;
    private TextView numberView;
    private TextView areaView;
    private TextView briefView;

    /**
     * Optional; pages bound while it is null get no click handler.
     */
    private OnBannerClickListener listener;

    public void setListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        //返回页面布局文件
        View view = LayoutInflater.from(context).inflate(R.layout.item_msg, null);
        container = view.findViewById(R.id.item_media);
        imageView = view.findViewById(R.id.iv_cover);
        typeView = view.findViewById(R.id.type_text);
        titleView = view.findViewById(R.id.head_txt_option);
        numberView = view.findViewById(R.id.sub_title);
        areaView = view.findViewById(R.id.subtitle);
        briefView = view.findViewById(R.id.summary);
        return view;
    }

    @Override
    public void onBind(Context context, int position, MsgBean data) {
        //数据绑定
        if (listener != null) {
            // The lambda captures the position given to this bind call.
            container.setOnClickListener((v) -> {
                listener.onBannerClick(position);
            });
        }
        // Worked case: a view last bound at position 2 and now bound at position 0 has its image
        // cleared; binding position 2 again keeps it.
        Integer lastId = (Integer) imageView.getTag(R.id.image_tag);
        if (lastId != null && lastId != position) {
            Glide.with(context).clear(imageView);
        }
        // A null or empty cover starts no new load, leaving the view as the step above left it.
        if (!"".equals(data.getCover()) && data.getCover() != null) {
            Glide.with(context).load(data.getCover()).into(imageView);
        }
        imageView.setTag(R.id.image_tag, position);
        // Both labels are made visible again on every bind because the views are reused across
        // positions.
        numberView.setVisibility(View.VISIBLE);
        typeView.setVisibility(View.VISIBLE);
        typeView.setText(data.getType());
        numberView.setText(data.getNumber());
        titleView.setText(data.getTitle());
        areaView.setText(data.getArea());
        briefView.setText(data.getBrief());
    }

    /**
     * Receives the banner position passed to onBind.
     */
    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }
}
