/*
 * Turns a search results page from the site SiteManager stores under the "BTSOW" key into ListBean
 * entries carrying title, size, date, hash and magnet link, and builds that site's paged search
 * URL.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BtsowParser {
    private String baseUrl() {
        return SiteManager.getInstance().getSiteUrl("BTSOW");
    }

    public List<ListBean> parseTorrentList(Document document) {
        List<ListBean> beans = new ArrayList<>();
        Elements data = document.getElementsByClass("data-list");
        if (data == null) {
            return null;
        }
        ArrayList<Element> rows = data.first().getElementsByClass("row");
        for (int i = 0; i < rows.size(); i++) {
            // Row 0 never becomes an entry; every later element with class row does.
            if (i != 0) {
                ListBean bean = new ListBean();
                String name = rows.get(i).select("a").attr("title");
                bean.setTitle(name);
                bean.setSubtitle("大小：" + rows.get(i).getElementsByClass("size").text());
                bean.setTime("收录时间：" + rows.get(i).getElementsByClass("date").text());
                String href = rows.get(i).select("a").first().attr("href");
                // The hash is the text after the last "/" in the first anchor's href; the magnet
                // link keeps it as found, while the stored hash is upper-cased.
                String hashPrep = href.substring(href.lastIndexOf("/") + 1, href.length());
                bean.setHash(hashPrep.toUpperCase());
                bean.setMagnetUrl("magnet:?xt=urn:btih:" + hashPrep);
                beans.add(bean);
            }
        }
        return beans;
    }

    public String buildSearchUrl(int page, String query) {
        // Query and page go in as path segments, so page 2 of query q ends in "/search/q/page/2".
        return baseUrl() + "/search/" + query + "/page/" + page;
    }
}
