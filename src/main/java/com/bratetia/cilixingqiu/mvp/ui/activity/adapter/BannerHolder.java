package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.zhouwei.mzbanner.holder.MZViewHolder;

/**
 * @Description:自定义轮播图ViewHolder
 */
public class BannerHolder implements MZViewHolder<MsgBean> {

    /**
     * These views are set in createView. onBind assumes createView has already run on this holder.
     */
    private LinearLayout container;
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView tagView;
    private TextView extraView;
    private TextView footerView;

    private OnBannerClickListener listener;

    public void setListener(OnBannerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        //返回页面布局文件
        View view = LayoutInflater.from(context).inflate(2131493000, null);
        container = view.findViewById(2131296583);
        imageView = view.findViewById(2131296470);
        titleView = view.findViewById(2131296853);
        subtitleView = view.findViewById(2131296858);
        tagView = view.findViewById(2131296824);
        extraView = view.findViewById(2131296854);
        footerView = view.findViewById(2131296791);
        return view;
    }

    @Override
    public void onBind(Context context, int position, MsgBean data) {
        //数据绑定
        if (listener != null) {
            // The click reports the position captured when this page was bound.
            container.setOnClickListener((v) -> {
                listener.onBannerClick(position);
            });
        }
        // The tag holds the position last bound into this image view. A different position clears
        // the old Glide request so the previous image is not shown while the new one loads. The
        // same position keeps it.
        Integer lastId = (Integer) imageView.getTag(2131296482);
        if (lastId != null && lastId != position) {
            Glide.with(context).clear(imageView);
        }
        // An empty or null cover skips loading. "".equals(null) is false, so null reaches the
        // second check. The view then keeps whatever image it had unless it was cleared above.
        if (!"".equals(data.getCover()) && data.getCover() != null) {
            Glide.with(context).load(data.getCover()).into(imageView);
        }
        imageView.setTag(2131296482, position);
        tagView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(data.getType());
        tagView.setText(data.getNumber());
        subtitleView.setText(data.getTitle());
        extraView.setText(data.getArea());
        footerView.setText(data.getBrief());
    }

    public interface OnBannerClickListener {
        void onBannerClick(int position);
    }
}
