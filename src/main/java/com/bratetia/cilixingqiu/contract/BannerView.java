/*
 * View contract for a screen that receives banner entries, list results, the detail of a single
 * list item and search suggestion strings.
 */
package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IView;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.List;

public interface BannerView extends IView {
    void showBanners(List<MsgBean> data);

    void showLists(List<ListBean> list);

    void showDetail(ListBean bean);

    void showSuggestions(List<String> list);
}
