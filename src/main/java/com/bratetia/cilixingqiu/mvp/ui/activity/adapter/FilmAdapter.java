/*
 * Binds each FilmBean to an item_film row, showing its title, a file-type icon and a title colour
 * that all follow the item's choice flag, plus a checkbox ticked from that same flag. The base
 * adapter calls convert for each bound row. The click handler built there reports the row's data
 * index through the FilmClickListener kept in the listener field. convert attaches the handler
 * only when that field is non-null, so setListener has to run before rows are bound for clicks to
 * be reported.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.cache.CategoryUtils;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;

import java.util.List;

/**
 * 影片文件项的Adapter
 */
public class FilmAdapter extends BaseQuickAdapter<FilmBean, BaseViewHolder> {
    /**
     * The list may be null. It goes straight to the base adapter along with the item_film layout,
     * which convert then fills.
     */
    public FilmAdapter(@Nullable List<FilmBean> data) {
        super(R.layout.item_film, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FilmBean item) {
        // The position is computed once and captured by the click lambda, so the listener gets the
        // index from bind time, offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.file_name);
        ImageView image = helper.getView(R.id.file_icon);
        title.setText(item.getTitle());
        // The checks run in order (video, then image, then apk, then anything else). A title
        // matched by more than one check gets the first matching branch. Each branch picks its
        // highlighted or its grey drawable from getChoice().
        if (SystemUtils.isVideoFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(R.drawable.video_light_blue) : mContext.getResources().getDrawable(R.drawable.video));
        } else if (CategoryUtils.isImageFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(R.drawable.pic_blue) : mContext.getResources().getDrawable(R.drawable.pic_gray));
        } else if (CategoryUtils.isApkFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(R.drawable.audio_blue) : mContext.getResources().getDrawable(R.drawable.audio_blue));
        } else {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(R.drawable.file_blue)
                            : mContext.getResources().getDrawable(R.drawable.file_gray));
        }
        ((CheckBox) helper.getView(R.id.check_box)).setChecked(item.getChoice());
        // The title colour follows the same choice flag as the icon and checkbox, so all three
        // change together when the flag flips and the row is rebound.
        title.setTextColor(item.getChoice() ? mContext.getResources().getColor(R.color.theme_color) : mContext.getResources().getColor(R.color.main_color));
        if (listener != null) {
            helper.getView(R.id.item_film).setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    /**
     * Stays null until setListener is called. convert reads it on every bind.
     */
    private FilmClickListener listener;

    public void setListener(FilmClickListener listener) {
        this.listener = listener;
    }

    /**
     * The position passed in is the index into the data list with header rows left out.
     */
    public interface FilmClickListener {
        void onItemClick(int position);
    }
}
