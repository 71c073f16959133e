/*
 * Keeps the local site table in step with a remote JSON list and answers lookups against it.
 * fetchSites downloads the list on an io thread and replaces every stored SiteEntry row;
 * getSiteUrl and getPlayLineChoices read those rows and fall back to built-in values when rows are
 * absent. The chosen search site lives separately in a SharedPreferences file, written by
 * saveSearchSite and read by getSearchSite and getSearchSiteChoices.
 */
package com.bratetia.cilixingqiu.sitecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.app.SimpleObserver;
import com.bratetia.cilixingqiu.entry.SiteEntry;
import com.bratetia.cilixingqiu.entry.SiteEntryDao;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SiteManager {

    /**
     * volatile, together with the second null check inside the lock, means only one fully built
     * instance is ever published across threads.
     */
    private static volatile SiteManager instance;

    public static SiteManager getInstance() {
        if (instance == null) {
            synchronized (SiteManager.class) {
                if (instance == null) instance = new SiteManager();
            }
        }
        return instance;
    }


    /**
     * The observer ignores the result; exceptions thrown inside create, such as a network failure
     * from Jsoup, go to the observer's onError instead of reaching the caller.
     */
    public void fetchSites() {
        Observable.create((ObservableEmitter<Boolean> emitter) -> {
            Document document = Jsoup.connect("http://config.example/site.txt").get();
            if (document != null) {
                // The response is parsed as an HTML page, and its body text is taken to be the
                // JSON array of SiteEntry objects.
                String json = document.body().text();
                Log.i("response", json);
                Gson gson = new Gson();
                SiteListTypeToken typeToken = new SiteListTypeToken();
                List<SiteEntry> siteList = gson.fromJson(json, typeToken.getType());
                if (siteList == null) throw new java.io.IOException("empty site list"); // keep the stored sites
                // Replace the cached site list with the downloaded one
                MyApplication.getDaoSession().getSiteEntryDao().deleteAll();
                // insertOrReplace makes downloaded rows that share a primary key overwrite one
                // another, so the last one wins.
                for (int j = 0; j < siteList.size(); j++) {
                    MyApplication.getDaoSession().insertOrReplace(siteList.get(j));
                }
            }
            emitter.onNext(Boolean.TRUE);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<Boolean>() {
            @Override
            public void onNext(Boolean value) {
            }
        });
    }


    public String getSearchSite() {
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("search_site", Context.MODE_PRIVATE);
        // Falls back to "BTSOW" when nothing has been saved.
        return sp.getString("search_site", "BTSOW");

    }

    /**
     * Marks a hard-coded name as chosen only when it equals the saved site; with nothing saved,
     * the default "BTSOW" matches no name, so every entry is unchosen.
     */
    public List<ChoiceBean> getSearchSiteChoices() {
        List<ChoiceBean> entryList = new ArrayList<>();
        String[] siteNames = new String[]{"电影天堂"};
        for (int i = 0; i < siteNames.length; i++) {
            String title = siteNames[i];
            ChoiceBean entry = new ChoiceBean();
            entry.setTitle(title);
            if (getSearchSite().equals(title)) {
                entry.setChoice(true);
            } else {
                entry.setChoice(false);
            }
            entryList.add(entry);
        }
        return entryList;
    }

    /**
     * A stored row wins over the built-in table; an unknown key with no row returns "".
     */
    public String getSiteUrl(String site) {
        SiteEntry entry = MyApplication.getDaoSession().queryBuilder(SiteEntry.class).where(SiteEntryDao.Properties.Site.eq(site)).unique();
        if (entry == null) {
            if ("电影天堂".equals(site)) {
                return "https://dytt8.net";
            } else if ("TORRENTZ".equals(site)) {
                return "http://torrentz2.is";
            } else if ("TDWON".equals(site)) {
                return "https://www.torrentdownload.info";
            } else if ("BTSOW".equals(site)) {
                return "https://btspread.com";
            } else if ("rijutv".equals(site)) {
                return "https://m.rijutv.com";
            } else if ("meijutt".equals(site)) {
                return "https://m.meijutt.tv";
            } else if ("hanjutv".equals(site)) {
                return "https://m.hanjutv.com";
            } else if ("星辰".equals(site)) {
                return "http://m.vodxc.tv";
            } else if ("豆瓣".equals(site)) {
                return "https://www.douban.com";
            } else if ("SO".equals(site)) {
                return "https://www.so.com";
            } else if ("yueyuju".equals(site)) {
                return "https://m.yueyuju.com";
            }
            return "";
        } else {
            return entry.getUrl();
        }
    }

    public List<ChoiceBean> getPlayLineChoices() {
        // like("%source%") picks every row whose key contains "source"; for example, three matches
        // become 线路1 to 线路3 in query order, with only the first chosen. With no match, a single
        // default line is returned, so the list is never empty.
        List<SiteEntry> entries = MyApplication.getDaoSession().queryBuilder(SiteEntry.class).where(SiteEntryDao.Properties.Site.like("%source%")).list();
        List<ChoiceBean> chooseList = new ArrayList<>();
        if (entries != null && entries.size() > 0) {
            for (int i = 0; i < entries.size(); i++) {
                ChoiceBean entry = new ChoiceBean();
                entry.setTitle("线路" + (i + 1));
                entry.setSource(entries.get(i).getUrl());
                if (i == 0) {
                    entry.setChoice(true);
                } else {
                    entry.setChoice(false);
                }
                chooseList.add(entry);
            }
        } else {
            ChoiceBean entry = new ChoiceBean();
            entry.setTitle("线路" + 1);
            entry.setSource("https://jx.618g.com/?url=");
            entry.setChoice(true);
            chooseList.add(entry);
        }
        return chooseList;
    }

    public void saveSearchSite(String site) {
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("search_site", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory value updates at once, so a
        // following getSearchSite already sees the new site.
        sp.edit().putString("search_site", site).apply();
    }
}
