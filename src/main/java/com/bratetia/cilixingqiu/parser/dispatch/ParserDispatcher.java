/*
 * Routes list parsing, detail parsing and URL building to the parser that matches a site key. A
 * fresh parser is created for every call, so no parser state carries over between calls. The
 * dispatcher itself is a lazily created singleton. A site key that a method does not handle makes
 * that method return null; 豆瓣, for instance, is only known to buildSearchUrl.
 */
package com.bratetia.cilixingqiu.parser.dispatch;

import com.bratetia.cilixingqiu.parser.BtsowParser;
import com.bratetia.cilixingqiu.parser.DianyingParser;
import com.bratetia.cilixingqiu.parser.DoubanParser;
import com.bratetia.cilixingqiu.parser.TdwonParser;
import com.bratetia.cilixingqiu.parser.TorrentzParser;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.List;

import org.jsoup.nodes.Document;

/**
 * 解析调度器 - 根据当前站点选择对应的解析器
 */
public class ParserDispatcher {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile ParserDispatcher instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static ParserDispatcher getInstance() {
        if (instance == null) {
            synchronized (ParserDispatcher.class) {
                if (instance == null) instance = new ParserDispatcher();
            }
        }
        return instance;
    }

    /**
     * 解析列表页（磁力链接列表）
     */
    public List<ListBean> parseList(Document doc, String siteType, int page) {
        switch (siteType) {
            case "TORRENTZ":
                return new TorrentzParser().parseList(doc);
            case "TDWON":
                return new TdwonParser().parseList(doc);
            case "BTSOW":
                return new BtsowParser().parseTorrentList(doc);
            case "电影天堂":
                // Pages 0 and 1 are read as the latest list; every later page as the featured one.
                if (page == 1 || page == 0) {
                    return new DianyingParser().parseLatest(doc);
                }
                return new DianyingParser().parseFeatured(doc);
            default:
                return null;
        }
    }

    /**
     * 解析详情页
     */
    public ListBean parseDetail(Document doc, String siteType) {
        // Only 电影天堂 has a detail parser; every other site key yields null.
        switch (siteType) {
            case "电影天堂":
                return new DianyingParser().parseMagnet(doc);
            default:
                return null;
        }
    }

    /**
     * 构建搜索 URL
     */
    public String buildSearchUrl(String siteType, int page, String keyWords, int searchType) {
        switch (siteType) {
            case "TORRENTZ":
                return new TorrentzParser().buildSearchUrl(page, keyWords, searchType);
            case "TDWON":
                return new TdwonParser().buildSearchUrl(page, keyWords);
            case "BTSOW":
                return new BtsowParser().buildSearchUrl(page, keyWords);
            // For 电影天堂 the keywords are ignored and only the page picks a list URL; for 豆瓣 the
            // page and search type are ignored.
            case "电影天堂":
                return new DianyingParser().buildListUrl(page);
            case "豆瓣":
                return new DoubanParser().buildSearchUrl(keyWords);
            default:
                return null;
        }
    }
}
