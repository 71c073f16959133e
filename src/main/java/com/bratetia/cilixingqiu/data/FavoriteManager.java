/*
 * Keeps one ordered MsgBean list per type string, each stored as a single CACHE_ENTRY row through
 * the shared greenDAO session. Every change reads the current list, drops items with the media's
 * url, optionally puts the media first, and writes the whole list back through save. Reads and
 * writes go straight to the database, so the manager holds no list of its own.
 */
package com.bratetia.cilixingqiu.data;

import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.entry.CacheEntry;
import com.bratetia.cilixingqiu.entry.CacheEntryDao;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Favourites and the detail history, one CACHE_ENTRY row per type, items matched by url.
 */
public class FavoriteManager {
    //收藏的影视，在MediaActivity中打开
    public static final String CACHE_TYPE_MEDIA = "media";
    //电视剧播放页的收藏，按tvType重新解析
    public static final String CACHE_TYPE_PAGE = "page";
    //详情缓存，不在收藏中显示
    public static final String HISTORY_TYPE = "history";

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot create two
     * instances.
     */
    private static FavoriteManager instance;

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    /**
     * Relies on at most one row per type, which save keeps by reusing the row it finds; unique()
     * gives null when there is none.
     */
    private CacheEntry getEntry(String type) {
        return MyApplication.getDaoSession().queryBuilder(CacheEntry.class)
                .where(CacheEntryDao.Properties.Type.eq(type)).unique();
    }

    public List<MsgBean> getFavorites(String type) {
        CacheEntry entry = getEntry(type);
        // A missing row or a null list gives a fresh empty list, so callers never get null.
        return entry == null || entry.getMsgList() == null ? new ArrayList<MsgBean>() : entry.getMsgList();
    }

    public MsgBean findMedia(String url, String type) {
        for (MsgBean bean : getFavorites(type)) {
            // Beans without a url never match, and a null url argument matches nothing.
            if (bean.getUrl() != null && bean.getUrl().equals(url)) {
                return bean;
            }
        }
        return null;
    }

    public boolean isFavorite(MsgBean media, String type) {
        return findMedia(media.getUrl(), type) != null;
    }

    public void addFavorite(MsgBean media, String type) {
        updateMedia(media, type);
    }

    //同一url替换，新的在前
    public void updateMedia(MsgBean media, String type) {
        // Example: list [A, B, C] and an updated B give [B, A, C], holding the new B object.
        List<MsgBean> list = without(media, type);
        // The bean is stamped with the type of the list it is saved under.
        media.setCacheType(type);
        list.add(0, media);
        save(type, list);
    }

    public void removeFavorite(MsgBean media, String type) {
        save(type, without(media, type));
    }

    private List<MsgBean> without(MsgBean media, String type) {
        List<MsgBean> list = getFavorites(type);
        for (Iterator<MsgBean> it = list.iterator(); it.hasNext(); ) {
            String url = it.next().getUrl();
            // Removes every entry with the same url, not only the first; a media with a null url
            // removes nothing.
            if (url != null && url.equals(media.getUrl())) {
                it.remove();
            }
        }
        return list;
    }

    private synchronized void save(String type, List<MsgBean> list) {
        // A type seen for the first time gets a new entry; otherwise the existing row is reused so
        // there stays one row per type.
        CacheEntry entry = getEntry(type);
        if (entry == null) {
            entry = new CacheEntry();
            entry.setType(type);
        }
        entry.setMsgList(list);
        MyApplication.getDaoSession().insertOrReplace(entry);
    }
}
