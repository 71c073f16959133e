/*
 * Checks two stores kept in shared preferences. BeanCache takes ListBean JSON and keeps at most
 * one entry per hash, only the newest hundred. RecordStore keeps one play record per title within
 * each named list.
 */
package com.bratetia.cilixingqiu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.bratetia.cilixingqiu.spider.entry.RecordBean;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    /**
     * BeanCache takes beans as JSON text, so each bean is built and then serialised here.
     */
    private static String bean(String title, String hash, String magnet) {
        ListBean bean = new ListBean();
        bean.setTitle(title);
        bean.setHash(hash);
        bean.setMagnetUrl(magnet);
        return new Gson().toJson(bean);
    }

    /**
     * Reads the raw JSON array that BeanCache wrote; "" means nothing has been written yet.
     */
    private static String stored() {
        return MyApplication.getContext().getSharedPreferences("bean", Context.MODE_PRIVATE).getString("cache", "");
    }

    @Test
    public void beanCacheKeepsOneEntryPerHashAndHandsItBack() {
        // A bean with an empty hash is not stored at all, so the preference stays unwritten.
        BeanCache.addToCache(bean("no hash", "", "m0"));
        assertEquals("", stored());

        BeanCache.addToCache(bean("Movie", "ABC", "magnet:?xt=urn:btih:abc"));
        // The repeat add still leaves one entry, and the lookup below gets the first magnet, so an
        // entry with a known hash is not overwritten.
        BeanCache.addToCache(bean("Movie", "ABC", "changed"));
        assertEquals(1, new Gson().fromJson(stored(), ListBean[].class).length);

        // The lookup matches on hash and returns the stored bean marked as cached. An unknown hash
        // gives a bean whose isCache is false rather than null.
        ListBean seen = BeanCache.getCachedBean(bean("Movie", "ABC", ""));
        assertTrue(seen.isCache());
        assertEquals("magnet:?xt=urn:btih:abc", seen.getMagnetUrl());
        assertFalse(BeanCache.getCachedBean(bean("Other", "DEF", "")).isCache());
    }

    @Test
    public void beanCacheKeepsTheNewestHundred() {
        // This makes 101 adds, H0 to H100. The oldest entry, H0, is dropped, and the stored array
        // runs from oldest to newest.
        for (int i = 0; i <= 100; i++) {
            BeanCache.addToCache(bean("t" + i, "H" + i, "m" + i));
        }
        ListBean[] kept = new Gson().fromJson(stored(), ListBean[].class);
        assertEquals(100, kept.length);
        assertEquals("H1", kept[0].getHash());
        assertEquals("H100", kept[99].getHash());
    }

    @Test
    public void recordStoreKeepsTheLastRecordPerTitleAndList() {
        assertNull(RecordStore.getRecord("record_vip", "Show"));
        RecordStore.saveRecord("record_vip", "Show", 2, 1, "5");
        RecordBean record = RecordStore.getRecord("record_vip", "Show");
        assertEquals(2, record.getPlatformPosition());
        assertEquals(1, record.getSourcePosition());
        assertEquals("5", record.getNum());

        // A short record keeps only the episode number, and the platform position goes back to 0.
        RecordStore.saveShortRecord("record_vip", "Show", "6");
        record = RecordStore.getRecord("record_vip", "Show");
        assertEquals("6", record.getNum());
        assertEquals(0, record.getPlatformPosition());
        assertNull(RecordStore.getRecord("record_tv", "Show"));
    }
}
