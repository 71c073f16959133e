/*
 * Checks under Robolectric that SiteManager.getSiteUrl gives a site's built-in default until a
 * SiteEntry for that site is stored through the DAO session. Once the entry is stored, its URL
 * wins for that site, while a site with no stored entry keeps its default.
 */
package com.bratetia.cilixingqiu.sitecache;

import static org.junit.Assert.assertEquals;

import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.entry.SiteEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteManagerTest {
    @Test
    public void siteUrlComesFromTheStoredEntryElseTheDefault() {
        assertEquals("https://btspread.com", SiteManager.getInstance().getSiteUrl("BTSOW"));

        SiteEntry entry = new SiteEntry();
        entry.setSite("BTSOW");
        entry.setUrl("http://127.0.0.1:8080/btsow");
        MyApplication.getDaoSession().insertOrReplace(entry);

        assertEquals("http://127.0.0.1:8080/btsow", SiteManager.getInstance().getSiteUrl("BTSOW"));
        assertEquals("https://m.rijutv.com", SiteManager.getInstance().getSiteUrl("rijutv"));
    }
}
