/*
 * Shows one cell per PlatformBean and marks the chosen one with the selected background, the rest
 * with white. The site name decides the cell's content: each of a fixed set of known names maps to
 * a logo drawable and hides the text, while any other name is shown as plain text with the logo
 * hidden. A tap on the cell reports the item's data index to an optional listener, captured when
 * the cell is bound.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;

import java.util.List;

public class PlatformAdapter extends BaseQuickAdapter<PlatformBean, BaseViewHolder> {
    private OnPlatformClickListener listener;

    public PlatformAdapter(@Nullable List<PlatformBean> data) {
        super(R.layout.item_platform, data);
    }

    public void setListener(OnPlatformClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, PlatformBean item) {
        // The listener receives the layout position minus getHeaderLayoutCount(), captured at bind time.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        // The root layout carries both the highlight and the click handler; the name text and the
        // logo share the cell, and after binding exactly one of them is visible.
        LinearLayout ll = helper.getView(R.id.item_platform);
        TextView siteText = helper.getView(R.id.platform_name);
        ImageView img = helper.getView(R.id.platform_logo);
        // Both branches set the background, so a reused cell never keeps the previous item's
        // highlight.
        if (item.getChoice()) {
            ll.setBackgroundColor(mContext.getResources().getColor(R.color.selected_bg));
        } else {
            ll.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        // site must be non-null: a switch on a String throws NullPointerException for null.
        String site = item.getSite();
        // Matching is exact and case-sensitive; two spellings share the last logo case, and any
        // name that differs, even by a space, falls to default.
        switch (site) {
            case "优酷":
                // Each logo case hides the text and shows the image, replacing whatever a reused
                // cell showed before.
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.youku));
                break;
            case "搜狐":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sou_hu));
                break;
            case "乐视":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.le_shi));
                break;
            case "暴风":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bao_feng));
                break;
            case "腾讯":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.qq_video));
                break;
            case "央视网":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cctv));
                break;
            case "PP":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pp_shi_ping));
                break;
            case "风行网":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.feng_xing));
                break;
            case "爱奇艺":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.iqiyi));
                break;
            case "芒果TV":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mgtv));
                break;
            case "哔哩哔哩":
            case "bilibili":
                siteText.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bilibili));
                break;
            default:
                // Unknown names reverse the logo cases: the text is shown and the image hidden, so
                // a reused cell shows no old logo.
                siteText.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                siteText.setText(item.getSite());
        }
        // Rows bound while no listener is set get no click handler until they are bound again.
        if (listener != null) {
            ll.setOnClickListener(v -> listener.onPlatformClick(position));
        }
    }

    /**
     * Receives the data index captured when the cell was bound.
     */
    public interface OnPlatformClickListener {

        void onPlatformClick(int position);
    }
}
