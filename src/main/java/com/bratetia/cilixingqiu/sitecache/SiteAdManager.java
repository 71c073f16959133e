/*
 * Looks up advertisement rows by site key in the local SiteEntry table and turns them into
 * clickable image views or into the share text. The "ad.list" row serves both the list view and
 * getAdListUrl, "ad.grid" feeds the grid view, and bindAdView accepts any key. A view is built or
 * shown only when the row exists and isSaved is true; Glide loads the cover, and a tap opens the
 * row's url with ACTION_VIEW.
 */
package com.bratetia.cilixingqiu.sitecache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.entry.SiteEntry;
import com.bratetia.cilixingqiu.entry.SiteEntryDao;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SiteAdManager {

    private static SiteAdManager instance;

    public static SiteAdManager getInstance() {
        if (instance == null) {
            synchronized (SiteAdManager.class) {
                instance = new SiteAdManager();
            }
        }
        return instance;
    }

    /**
     * Returns the single row whose site column equals the key, or null when there is none;
     * greenDAO's unique() throws if several rows match.
     */
    public SiteEntry findEntry(String site) {
        return MyApplication.getDaoSession().queryBuilder(SiteEntry.class).where(SiteEntryDao.Properties.Site.eq(site)).unique();
    }

    /**
     * URL-decodes the stored share value as UTF-8, e.g. "a%20b+c" becomes "a b c"; a missing row
     * or a null share field returns "", never null.
     */
    public String getAdListUrl() {
        SiteEntry entry = MyApplication.getDaoSession().queryBuilder(SiteEntry.class).where(SiteEntryDao.Properties.Site.eq("ad.list")).unique();
        String url = null;
        if (entry != null && entry.getShare() != null) {
            url = entry.getShare();
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return url;
        }
        return "";
    }

    /**
     * Returns null instead of a view when the "ad.grid" row is absent or unsaved, so callers must
     * check the result before adding it; the view is inflated without a parent.
     */
    public View createGridAdView(Context context) {
        SiteEntry entry = findEntry("ad.grid");
        View adView = LayoutInflater.from(context).inflate(R.layout.ad_grid_item, null, false);
        ImageView image = adView.findViewById(R.id.image);
        if (entry == null || !entry.isSaved()) {
            return null;
        }
        Glide.with(MyApplication.getContext()).load(entry.getCover()).into(image);
        image.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setData(Uri.parse(entry.getUrl()));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        });
        return adView;
    }

    /**
     * Same steps as createGridAdView, applied to the "ad.list" row and the list layout.
     */
    public View createListAdView(Context context) {
        SiteEntry entry = findEntry("ad.list");
        View adView = LayoutInflater.from(context).inflate(R.layout.ad_list_item, null, false);
        ImageView image = adView.findViewById(R.id.image);
        if (entry == null || !entry.isSaved()) {
            return null;
        }
        Glide.with(MyApplication.getContext()).load(entry.getCover()).into(image);
        image.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setData(Uri.parse(entry.getUrl()));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        });
        return adView;
    }

    /**
     * Expects an inflated view that contains adContainer and image; it only ever makes the
     * container visible, so the caller's layout sets the hidden state used when no saved row
     * exists.
     */
    public void bindAdView(View adView, String site) {
        SiteEntry entry = findEntry(site);
        LinearLayout container = adView.findViewById(R.id.adContainer);
        ImageView image = adView.findViewById(R.id.image);
        if (entry == null || !entry.isSaved()) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        Glide.with(MyApplication.getContext()).load(entry.getCover()).into(image);
        image.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setData(Uri.parse(entry.getUrl()));
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        });
    }
}
