/*
 * Reads two list layouts and a detail page from the site SiteManager stores under the "电影天堂" key.
 * parseLatest walks table rows in the first co_content8 block and parseFeatured walks every tbspan
 * block; both take the title between 《 and 》 and build the subtitle from the leading year text
 * plus whatever follows 》. Entry URLs are hrefs prefixed with the site address, parseMagnet reads
 * the magnet link from such a page, and buildListUrl builds the paged list address.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DianyingParser {
    private String baseUrl() {
        return SiteManager.getInstance().getSiteUrl("电影天堂");
    }

    public List<ListBean> parseLatest(Document document) {
        List<ListBean> beans = new ArrayList<>();
        Elements entries = document.getElementsByClass("co_content8");
        if (entries == null) {
            return beans;
        }
        Element body = entries.first();
        if (body != null) {
            ArrayList<Element> rows = body.select("tr");
            for (int i = 0; i < rows.size(); i++) {
                // The first row is skipped, so only rows after it become entries.
                if (i == 0) {
                    continue;
                }
                ListBean bean = new ListBean();
                String raw = rows.get(i).select("td").first().text().replaceAll("·\\[最新电影下载]", "");
                String publishYear = raw.replaceAll(" ", "").replaceAll("年", "").substring(4, raw.indexOf("《") - 1);
                bean.setTitle(raw.substring(raw.indexOf("《") + 1, raw.indexOf("》")));
                bean.setSubtitle(publishYear + "/" + raw.substring(raw.indexOf("》") + 1));
                bean.setTime("收录时间：" + rows.get(i).select("td").get(1).text());
                // The detail link is the second anchor in the row, not the first.
                bean.setUrl(baseUrl() + rows.get(i).select("a").get(1).attr("href"));
                beans.add(bean);
            }
        }
        return beans;
    }

    public List<ListBean> parseFeatured(Document document) {
        List<ListBean> beans = new ArrayList<>();
        ArrayList<Element> spans = document.getElementsByClass("tbspan");
        if (spans == null) {
            return beans;
        }
        for (Element span : spans) {
            ListBean bean = new ListBean();
            String raw = span.select("a").text();
            String publishYear = raw.replaceAll(" ", "").replaceAll("年", "").substring(4, raw.indexOf("《") - 1);
            bean.setTitle(raw.substring(raw.indexOf("《") + 1, raw.indexOf("》")));
            bean.setSubtitle(publishYear + "/" + raw.substring(raw.indexOf("》") + 1));
            // Keeps the first 10 characters of the font text once the "日期：" label is removed.
            bean.setTime("收录时间：" + span.select("font").text().replaceAll("日期：", "").substring(0, 10));
            bean.setUrl(baseUrl() + span.select("a").attr("href"));
            beans.add(bean);
        }
        return beans;
    }

    public ListBean parseMagnet(Document document) {
        ListBean bean = new ListBean();
        if (document != null) {
            ArrayList<Element> links = document.select("a");
            // The loop does not stop at a match, so when a page has several magnet links the last
            // one sets both fields.
            for (int i = 0; i < links.size(); i++) {
                if (links.get(i).attr("href").toLowerCase().contains("magnet")) {
                    String magnet = links.get(i).attr("href").toLowerCase();
                    bean.setMagnetUrl(magnet);
                    // Index 20 is the length of the "magnet:?xt=urn:btih:" prefix, so the rest
                    // starts at the hash, which is then cut before the first "&".
                    String hash = magnet.substring(20);
                    if (hash.contains("&")) {
                        hash = hash.substring(0, hash.indexOf("&"));
                    }
                    bean.setHash(hash.toUpperCase());
                }
            }
        }
        return bean;
    }

    public String buildListUrl(int page) {
        String url = baseUrl();
        // Page 1 is the site address itself; any other page n maps to list_23_(n-1).html, so page
        // 3 gives list_23_2.html.
        if (page != 1) {
            url = url + "/html/gndy/dyzz/list_23_" + (page - 1) + ".html";
        }
        return url;
    }
}
