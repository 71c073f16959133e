package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IView;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;

import java.util.List;

public interface DownloadView extends IView {
    /**
     * downloadSpeed is the summed rate of the streaming downloads and downloadingCount the number
     * of downloads neither paused nor finished.
     */
    void showDownloads(List<DownloadBean> data, int downloadSpeed, int downloadingCount);
}
