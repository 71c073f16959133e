/*
 * Binds each FilmBean to an item_film_download row, showing its title, a progress line and either
 * a playing mark or a file-type icon. The progress line comes from getProgress() and
 * getTotalSize(). Nothing known hides it, equal values show 下载完成, and anything else shows both
 * sizes run through DownloadUtils.formatSize. getPlay() marks the active item. It swaps the mark
 * and the icon and sets the title colour, and it also colours the completed text. Clicks on the
 * row report the header-adjusted index through the DownloadClickListener set with setListener.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.util.DownloadUtils;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 下载的影片项的Adapter
 */
public class FilmDownloadAdapter extends BaseQuickAdapter<FilmBean, BaseViewHolder> {
    /**
     * The data list, which may be null, is handed to the base adapter with the item_film_download
     * layout.
     */
    public FilmDownloadAdapter(@Nullable List<FilmBean> data) {
        super(R.layout.item_film_download, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FilmBean item) {
        // The position is captured at bind time and offset by getHeaderLayoutCount(), like the other adapters.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.head_txt_option);
        title.setText(item.getTitle());
        TextView progress = helper.getView(R.id.progress_text);
        // The line is hidden only when there is no progress and no positive total. For example,
        // progress 0 with total 0 is hidden. Progress 0 with total 500 is not equal, so it falls
        // to the last branch and shows the sizes. Progress 500 with total 500 shows 下载完成.
        if (item.getProgress() <= 0L && !(item.getTotalSize() > 0.0F)) {
            helper.setText(R.id.progress_text, "");
            helper.setVisible(R.id.progress_text, false);
        } else if (item.getProgress() == item.getTotalSize()) {
            progress.setText("下载完成");
            // Finished rows take the theme colour only while getPlay() is true. The in-progress
            // branch below always uses the theme colour.
            progress.setTextColor(item.getPlay() ? mContext.getResources().getColor(R.color.theme_color) : mContext.getResources().getColor(R.color.main_color));
            helper.setVisible(R.id.progress_text, true);
        } else {
            progress.setTextColor(mContext.getResources().getColor(R.color.theme_color));
            progress.setText("下载进度：" +
                    DownloadUtils.formatSize(item.getProgress()) +
                    "/" +
                    DownloadUtils.formatSize(item.getTotalSize()));
            helper.setVisible(R.id.progress_text, true);
        }
        // Opposite values go to setVisible for the two ids, so the pair always switches together
        // with the active flag.
        if (item.getPlay()) {
            helper.setVisible(R.id.playing_mark, true);
            helper.setVisible(R.id.file_type_icon, false);
            title.setTextColor(mContext.getResources().getColor(R.color.theme_color));
        } else {
            helper.setVisible(R.id.playing_mark, false);
            helper.setVisible(R.id.file_type_icon, true);
            title.setTextColor(mContext.getResources().getColor(R.color.main_color));
        }
        // The icon is always the video drawable, whatever the item holds. It only shows when the
        // item is not playing.
        helper.setImageResource(R.id.file_type_icon, R.drawable.video);
        if (listener != null) {
            helper.getView(R.id.item_link).setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    /**
     * Null until setListener is called. When it is null, convert sets no click handler on the row.
     */
    private DownloadClickListener listener;

    public void setListener(DownloadClickListener listener) {
        this.listener = listener;
    }

    /**
     * The position passed in is the row's index in the data list, with headers excluded.
     */
    public interface DownloadClickListener {
        void onItemClick(int position);
    }

}
