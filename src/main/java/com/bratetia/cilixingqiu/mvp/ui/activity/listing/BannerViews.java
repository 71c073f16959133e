/*
 * Builds header views for the search list from banner messages: a swiping carousel when there are
 * several, or a single static card when there is one. Both views are inflated with the application
 * context and no parent, so the caller decides where to attach them. Carousel clicks go to the
 * supplied listener, while card clicks open the message's media directly.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.BannerHolder;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.zhouwei.mzbanner.MZBannerView;
import com.bratetia.cilixingqiu.R;

import java.util.List;

public class BannerViews {
    private static BannerViews instance;

    /**
     * Returns one shared instance, created on the first call; the class keeps no state besides
     * this field, since each method builds fresh views.
     */
    public static BannerViews getInstance() {
        if (instance == null) {
            synchronized (BannerViews.class) {
                instance = new BannerViews();
            }
        }
        return instance;
    }

    /**
     * Each call makes a new BannerHolder and a new inflated view, so a returned carousel is never
     * shared; the listener is handed to the holder that the page creator uses to build every page.
     */
    public View createBannerView(List<MsgBean> items, BannerHolder.OnBannerClickListener listener) {
        BannerHolder holder = new BannerHolder();
        holder.setListener(listener);
        View bannerView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.banner_view, null, false);
        MZBannerView bannerViewPager = bannerView.findViewById(R.id.banner_view);
        bannerViewPager.setDelayedTime(30000000);
        bannerViewPager.setPages(items, new BannerViewHolderCreator(holder));
        return bannerView;
    }

    /**
     * Fills one card from a single message: the cover loads asynchronously through Glide, the type
     * and count labels are forced visible, then title, area and brief are set. Tapping the content
     * area opens that message's media.
     */
    public View createMsgView(MsgBean bean) {
        View bannerView = LayoutInflater.from(MyApplication.getContext()).inflate(R.layout.banner_media, null, false);

        LinearLayout contentView = bannerView.findViewById(R.id.content_view);
        ImageView cover = bannerView.findViewById(R.id.media_cover);
        Glide.with(MyApplication.getContext()).load(bean.getCover()).into(cover);
        TextView typeView = bannerView.findViewById(R.id.media_type);
        TextView numberView = bannerView.findViewById(R.id.choice_view_count);
        numberView.setVisibility(View.VISIBLE);
        typeView.setVisibility(View.VISIBLE);
        typeView.setText(bean.getType());
        numberView.setText(bean.getNumber());
        TextView title = bannerView.findViewById(R.id.media_title);
        title.setText(bean.getTitle());
        TextView country = bannerView.findViewById(R.id.media_country);
        country.setText(bean.getArea());
        TextView summary = bannerView.findViewById(R.id.media_summary);
        summary.setText(bean.getBrief());
        contentView.setOnClickListener((v) -> {
            NavigationHelper.openMedia(bean);
        });
        return bannerView;
    }
}
