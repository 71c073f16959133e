package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.BannerHolder;
import com.zhouwei.mzbanner.a.a_2;
import com.zhouwei.mzbanner.holder.MZViewHolder;

/**
 * Supplies the one holder given at construction to the banner.
 */
public final class BannerViewHolderCreator implements a_2 {
    public final BannerHolder host;

    public BannerViewHolderCreator(BannerHolder resourceHolder) {
        this.host = resourceHolder;
    }

    @Override
    public final MZViewHolder a() {
        BannerHolder holder = this.host;
        return holder;
    }
}
