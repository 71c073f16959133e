package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;

import java.util.List;

/**
 * Platform list. Known site names show a logo, any other name shows as text, and the chosen item
 * gets its own background.
 */
public class PlatformAdapter extends BaseQuickAdapter<PlatformBean, BaseViewHolder> {
    private OnPlatformClickListener listener;

    public PlatformAdapter(@Nullable List<PlatformBean> data) {
        super(2131493023, data);
    }

    public void setListener(OnPlatformClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, PlatformBean item) {
        // The listener receives the layout position minus getHeaderLayoutCount(), captured at bind time.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        LinearLayout ll = helper.getView(2131296600);
        TextView numberText = helper.getView(2131296845);
        ImageView img = helper.getView(2131296511);
        // The background is set in both branches so a recycled row never keeps the previous row's
        // highlight.
        if (item.getChoice()) {
            ll.setBackgroundColor(mContext.getResources().getColor(2131099693));
        } else {
            ll.setBackgroundColor(mContext.getResources().getColor(2131099705));
        }
        String site = item.getSite();
        // Every branch sets both visibilities because rows are recycled. A null site throws
        // NullPointerException here, since a String switch dereferences its value.
        switch (site) {
            case "优酷":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231286));
                break;
            case "搜狐":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231227));
                break;
            case "乐视":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231101));
                break;
            case "暴风":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131230831));
                break;
            case "腾讯":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231196));
                break;
            case "央视网":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131230855));
                break;
            case "PP":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231193));
                break;
            case "风行网":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131230981));
                break;
            case "爱奇艺":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231050));
                break;
            case "芒果TV":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131231148));
                break;
            // Both spellings map to the same logo.
            case "哔哩哔哩":
            case "bilibili":
                numberText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(2131230843));
                break;
            // Any name not listed above, including other spellings, falls back to plain text.
            default:
                numberText.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                numberText.setText(item.getSite());
        }
        // A row bound before setListener gets no click handler until it is bound again.
        if (listener != null) {
            ll.setOnClickListener(v2 -> listener.onPlatformClick(position));
        }
    }

    public interface OnPlatformClickListener {

        void onPlatformClick(int position);
    }
}
