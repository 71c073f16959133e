/*
 * Turns a TDWON search results page into ListBean rows and builds that site's search URL.
 * parseList reads the second tbody and skips its first row. For every later row it takes the title
 * from the anchors, rewrites the English relative time into Chinese, reads size and peers, and
 * derives the info hash and magnet link from the first anchor's href. The base URL is fetched from
 * SiteManager on every call, so both methods use whatever URL is current there.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TdwonParser {

    private String getBaseUrl() {
        return SiteManager.getInstance().getSiteUrl("TDWON");
    }

    public List<ListBean> parseList(Document doc) {
        List<ListBean> listBeans = new ArrayList<>();
        ArrayList<Element> bodies = doc.getElementsByTag("tbody");
        if (bodies == null) {
            return null;
        }
        // Only the second tbody holds result rows; with one or no tbody the empty list is
        // returned.
        if (bodies.size() > 1) {
            ArrayList<Element> trs = bodies.get(1).getElementsByTag("tr");

            for (int i = 0; i < trs.size(); i++) {
                // 跳过表头行
                if (i == 0) {
                    continue;
                }
                ListBean listBean = new ListBean();
                // Joins the text of every anchor in the row, not just the first.
                listBean.setTitle(trs.get(i).select("a").text());

                ArrayList<Element> tds = trs.get(i).select("td");
                // Time, size and peers are read only when the row has at least four cells (index 1
                // time, 2 size, 3 peers); shorter rows keep just title, hash and magnet.
                if (tds.size() > 3) {
                    String time = tds.get(1).text();
                    // Plural units are replaced before singular ones so "minutes" does not end up
                    // as "分钟前s". For example "5 minutes ago" becomes "5 分钟前 ago", and the later
                    // steps strip "+", spaces and "ago" to give "5分钟前".
                    if (time.contains("minutes")) {
                        time = time.replaceAll("minutes", "分钟前");
                    }
                    if (time.contains("minute")) {
                        time = time.replaceAll("minute", "分钟前");
                    }
                    if (time.contains("hours")) {
                        time = time.replaceAll("hours", "小时前");
                    }
                    if (time.contains("hour")) {
                        time = time.replaceAll("hour", "小时前");
                    }
                    // Yesterday is translated before the "day" rules run, because the word itself
                    // contains "day".
                    if (time.contains("Yesterday")) {
                        time = time.replaceAll("Yesterday", "昨天");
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
                    if (time.contains("Last Month")) {
                        time = time.replaceAll("Last Month", "上个月");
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
                    time = time.replaceAll("\\+", "");
                    time = time.replaceAll(" ", "");
                    time = time.replaceAll("ago", "");
                    listBean.setTime("收录时间：" + time);

                    String size = tds.get(2).text();
                    String peer = tds.get(3).text();
                    listBean.setPeer(peer);
                    listBean.setSubtitle("大小：" + size);
                }

                String href = trs.get(i).select("a").first().attr("href");
                // Keeps everything before the last slash and then drops the slashes, so an href
                // like "/ABC123/name" yields "ABC123".
                String hash = href.substring(0, href.lastIndexOf("/")).replaceAll("/", "");
                // The stored hash is upper-cased, but the magnet link keeps the case found in the
                // href.
                listBean.setHash(hash.toUpperCase());
                listBean.setMagnetUrl("magnet:?xt=urn:btih:" + hash);
                listBeans.add(listBean);
            }
        }
        return listBeans;
    }

    public String buildSearchUrl(int page, String keyWords) {
        // The page number is passed through unchanged and the keywords are appended without
        // encoding.
        return getBaseUrl() + "/searchd?q=" + keyWords + "&p=" + page;
    }
}
