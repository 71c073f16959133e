package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 下载的影片项的Adapter
 */
public class FilmDownloadAdapter extends BaseQuickAdapter<FilmBean, BaseViewHolder> {
    public FilmDownloadAdapter(@Nullable List<FilmBean> data) {
        super(2131492973, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FilmBean item) {
        // The position is captured at bind time and offset by getHeaderLayoutCount(), like the other adapters.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(2131296858);
        title.setText(item.getTitle());
        TextView progress = helper.getView(2131296848);
        // This row has no size information yet: nothing downloaded and a total that is not
        // positive. The progress text is blanked, e.g. 0 of 0.
        if (item.getProgress() <= 0L && !(item.getTotalSize() > 0.0F)) {
            helper.setText(2131296848, "");
            helper.setVisible(2131296848, false);
        } else if (item.getProgress() == item.getTotalSize()) {
            progress.setText("下载完成");
            progress.setTextColor(item.getPlay() ? mContext.getResources().getColor(2131099698) : mContext.getResources().getColor(2131099697));
            helper.setVisible(2131296848, true);
        } else {
            progress.setTextColor(mContext.getResources().getColor(2131099698));
            progress.setText("下载进度：" +
                    DownloadUtils.formatSize(item.getProgress()) +
                    "/" +
                    DownloadUtils.formatSize(item.getTotalSize()));
            helper.setVisible(2131296848, true);
        }
        // Opposite values go to setVisible for the two ids, so the pair always switches together
        // with the active flag.
        if (item.getPlay()) {
            helper.setVisible(2131296493, true);
            helper.setVisible(2131296516, false);
            title.setTextColor(mContext.getResources().getColor(2131099698));
        } else {
            helper.setVisible(2131296493, false);
            helper.setVisible(2131296516, true);
            title.setTextColor(mContext.getResources().getColor(2131099697));
        }
        helper.setImageResource(2131296516, 2131231252);
        // Without a listener, this row gets no click handler.
        if (listener != null) {
            helper.getView(2131296572).setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    private DownloadClickListener listener;

    public void setListener(DownloadClickListener listener) {
        this.listener = listener;
    }

    public interface DownloadClickListener {
        void onItemClick(int position);
    }

}
