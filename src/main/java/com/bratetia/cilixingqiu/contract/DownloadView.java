package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IView;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;

import java.util.List;

public interface DownloadView extends IView {
    /**
     * downloadAll and photosNum are counts passed along beside the list.
     */
    void showDownloads(List<DownloadBean> data, int downloadAll, int photosNum);
}
