/*
 * Gives MZBanner its view holders by returning the single BannerHolder passed in, so every
 * createViewHolder call yields that same instance.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.listing;

import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.BannerHolder;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

public final class BannerViewHolderCreator implements MZHolderCreator {
    public final BannerHolder holder;

    public BannerViewHolderCreator(BannerHolder holder) {
        this.holder = holder;
    }

    @Override
    public final MZViewHolder createViewHolder() {
        return holder;
    }
}
