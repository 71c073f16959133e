/*
 * Binds each DownloadBean to an item_torrent row, showing the title, a file-count and size line, a
 * state line, and a progress bar. The state line is chosen in layers. The pause text is written
 * first, then the torrent state can replace it, and a finished item finally hides the state line,
 * the size line and the bar. Clicks on the row report the header-adjusted index through
 * TorrentClickListener's onTorrentClick, which is set with setListener.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.se_bastiaan.torrentstream.Torrent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;

import java.util.List;

/**
 * 下载的影片项的Adapter
 */
public class TorrentDownloadAdapter extends BaseQuickAdapter<DownloadBean, BaseViewHolder> {
    /**
     * The data list, which may be null, goes to the base adapter with the item_torrent layout.
     */
    public TorrentDownloadAdapter(@Nullable List<DownloadBean> data) {
        super(R.layout.item_torrent, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadBean item) {
        // The position is captured when the row is bound and is offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.head_txt_option);
        title.setText(item.getTitle());
        TextView fileSize = helper.getView(R.id.subtitle);
        // The size is cast to int only for the zero test. With 0 files and a size under 1, the row
        // shows 暂无文件信息. With 0 files but a size of 2048, it still shows the count and the
        // formatted size.
        fileSize.setText((int) item.getTotalSize() == 0 && item.getNumFiles() == 0 ? "暂无文件信息" : "文件数：" +
                item.getNumFiles() + " / 大小：" + DownloadUtils.formatSize(item.getTotalSize()));
        TextView progress = helper.getView(R.id.state_text);
        // When the torrent state is null, only this line sets the state text. A running item with
        // no state leaves the text unchanged.
        if (item.isPause()) {
            progress.setText("任务已暂停");
        }
        if (item.getTorrentState() != null) {
            // STREAMING and STARTING show the seed count and the formatted rate followed by "/s".
            // Any other non-null state shows 正在获取种子. In each case a paused item shows 任务已暂停
            // instead.
            if (Torrent.State.STREAMING.equals(item.getTorrentState()) || Torrent.State.STARTING.equals(item.getTorrentState())) {
                if (!item.isPause()) {
                    progress.setText("种子数：" + item.getNumSeeds() + " / 下载速度：" +
                            DownloadUtils.formatSize(item.getDownloadRate()) +
                            "/s");
                } else {
                    progress.setText("任务已暂停");
                }
            } else {
                if (!item.isPause()) {
                    progress.setText("正在获取种子...");
                } else {
                    progress.setText("任务已暂停");
                }
            }
        }
        ProgressBar progressBar = helper.getView(R.id.f_region_pb_progress);
        View separator = helper.getView(R.id.separator);
        // Being finished overrides everything set above. 下载完成 is written, but the state line is
        // hidden along with the size line and the bar.
        if (item.isFinished()) {
            progress.setText("下载完成");
            progressBar.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            fileSize.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            fileSize.setTextColor(mContext.getResources().getColor(R.color.main_color));
            title.setTextColor(mContext.getResources().getColor(R.color.main_color));
        } else {
            // Progress is scaled by 100 and truncated to int. For example, 0.427 becomes 42.
            progressBar.setProgress((int) (item.getProgress() * 100));
            progressBar.setVisibility(View.VISIBLE);
            // The separator is hidden in both branches.
            separator.setVisibility(View.GONE);
            fileSize.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            fileSize.setTextColor(mContext.getResources().getColor(R.color.theme_color));
            title.setTextColor(mContext.getResources().getColor(R.color.chip_text));
        }
        // Clicks are reported through onTorrentClick, not onItemClick.
        if (listener != null) {
            helper.getView(R.id.item_torrent).setOnClickListener(v -> listener.onTorrentClick(position));
        }
    }

    /**
     * Null until setListener is called. No click handler is added while it is null.
     */
    private TorrentClickListener listener;

    public void setListener(TorrentClickListener listener) {
        this.listener = listener;
    }

    /**
     * The position passed in is the row's index in the data list with header rows excluded.
     */
    public interface TorrentClickListener {
        void onTorrentClick(int position);
    }

}
