package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.cache.CategoryUtils;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;

import java.util.List;

/**
 * 影片文件项的Adapter
 */
public class FilmAdapter extends BaseQuickAdapter<FilmBean, BaseViewHolder> {
    /**
     * The layout resource and the data list go to the base class; a null list is allowed.
     */
    public FilmAdapter(@Nullable List<FilmBean> data) {
        super(2131492981, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FilmBean item) {
        // The position is computed once and captured by the click lambda, so the listener gets the
        // index from bind time, offset by getHeaderLayoutCount().
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(2131296806);
        ImageView image = helper.getView(2131296479);
        title.setText(item.getTitle());
        // Video is checked first, then image, then apk, so a name matching several rules gets the
        // first match's icon. Any other name uses the last icon pair.
        if (SystemUtils.isVideoFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(2131231254) : mContext.getResources().getDrawable(2131231252));
        } else if (CategoryUtils.isImageFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(2131231187) : mContext.getResources().getDrawable(2131231188));
        } else if (CategoryUtils.isApkFile(item.getTitle())) {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(2131230822) : mContext.getResources().getDrawable(2131230822));
        } else {
            image.setImageDrawable(
                    item.getChoice() ? mContext.getResources().getDrawable(2131230985)
                            : mContext.getResources().getDrawable(2131230995));
        }
        ((CheckBox) helper.getView(2131296343)).setChecked(item.getChoice());
        title.setTextColor(item.getChoice() ? mContext.getResources().getColor(2131099698) : mContext.getResources().getColor(2131099697));
        // No handler is attached while the listener is null, so a listener set later only reaches
        // rows bound after that.
        if (listener != null) {
            helper.getView(2131296571).setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    private FilmClickListener listener;

    public void setListener(FilmClickListener listener) {
        this.listener = listener;
    }

    public interface FilmClickListener {
        void onItemClick(int position);
    }
}
