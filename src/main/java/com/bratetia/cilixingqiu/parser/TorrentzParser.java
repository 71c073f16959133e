/*
 * Reads a Torrentz results page into ListBean rows and builds search URLs for its three search
 * modes. parseList walks each dl under the "results" class. It uses the first anchor for title and
 * hash, and spans 1 to 4 for time, size, rate and peers, rewriting the English relative time into
 * Chinese. A page with no dl entries gives null, while a "note" saying nothing matched gives an
 * empty list.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TorrentzParser {

    private String getBaseUrl() {
        return SiteManager.getInstance().getSiteUrl("TORRENTZ");
    }

    /**
     * 解析 Torrentz 列表页
     */
    public List<ListBean> parseList(Document doc) {
        List<ListBean> listBeans = new ArrayList<>();
        Elements results = doc.getElementsByClass("results");
        if (results == null) {
            return null;
        }
        ArrayList<Element> entries = results.select("dl");
        // This check runs before the no-match note is read, so a page lacking any dl returns null
        // even if it carries that note.
        if (entries.size() == 0) {
            return null;
        }
        Elements tips = doc.getElementsByClass("note");
        if (tips != null) {
            String tip = tips.text();
            // An explicit no-match message yields an empty list rather than null.
            if (tip.contains("did not match any documents.")) {
                return listBeans;
            }
        }
        for (int i = 0; i < entries.size(); i++) {
            Element element = entries.get(i);
            ListBean listBean = new ListBean();
            // Entries without any anchor are skipped, because both title and hash come from it.
            if (element.select("a").first() == null) {
                continue;
            }
            listBean.setTitle(element.select("a").first().text());

            // Span positions are fixed: 1 is time, 2 size, 3 rate and 4 peers; span 0 is not read.
            ArrayList<Element> spans = element.select("span");
            if (spans.get(2) != null) {
                String size = spans.get(2).text();
                listBean.setSubtitle("大小：" + size);
            }
            if (spans.get(1) != null) {
                String time = spans.get(1).text();
                // Plural units are rewritten before the singular, so "3 mins" becomes "3 分钟前"
                // rather than "3 分钟前s". Unlike the TDWON parser, spaces and "ago" are left in the
                // text.
                if (time.contains("mins")) {
                    time = time.replaceAll("mins", "分钟前");
                }
                if (time.contains("min")) {
                    time = time.replaceAll("min", "分钟前");
                }
                if (time.contains("hours")) {
                    time = time.replaceAll("hours", "小时前");
                }
                if (time.contains("hour")) {
                    time = time.replaceAll("hour", "小时前");
                }
                if (time.contains("days")) {
                    time = time.replaceAll("days", "天前");
                }
                if (time.contains("day")) {
                    time = time.replaceAll("day", "天前");
                }
                if (time.contains("months")) {
                    time = time.replaceAll("months", "月前");
                }
                if (time.contains("month")) {
                    time = time.replaceAll("month", "月前");
                }
                if (time.contains("years")) {
                    time = time.replaceAll("years", "年前");
                }
                if (time.contains("year")) {
                    time = time.replaceAll("year", "年前");
                }
                listBean.setTime("收录时间：" + time);
            }
            if (spans.get(3) != null) {
                String rate = spans.get(3).text();
                listBean.setRate(rate);
            }
            if (spans.get(4) != null) {
                String peer = spans.get(4).text();
                listBean.setPeer(peer);
            }
            String href = element.select("a").first().attr("href");
            // The href is a slash followed by the hash, and substring(1) drops the slash. So
            // "/abc" gives hash "ABC" and magnet "magnet:?xt=urn:btih:abc".
            listBean.setHash(href.substring(1).toUpperCase());
            String magnet = "magnet:?xt=urn:btih:" + href.substring(1);
            listBean.setMagnetUrl(magnet);
            listBeans.add(listBean);
        }
        return listBeans;
    }

    /**
     * 构建 Torrentz 搜索 URL
     */
    public String buildSearchUrl(int page, String keyWords, int searchType) {
        // Callers count pages from 1 but the site counts from 0, so page 1 sends p=0. searchType
        // 0, 1 and 2 select the searchA, searchN and search paths, and any other value gives an
        // empty string.
        if (searchType == 0) {
            return getBaseUrl() + "/searchA?f=" + keyWords + "&p=" + (page - 1);
        } else if (searchType == 1) {
            return getBaseUrl() + "/searchN?f=" + keyWords + "&p=" + (page - 1);
        } else if (searchType == 2) {
            return getBaseUrl() + "/search?f=" + keyWords + "&p=" + (page - 1);
        }
        return "";
    }
}
