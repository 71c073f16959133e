/*
 * Turns pages from the meijutt site into MediaEntry, MsgBean, LinkBean and ChoiceBean beans, and
 * builds the search and list URLs to fetch. The class keeps no state; each relative href is joined
 * to a base URL that is read from SiteManager on every call. parseMediaEntries hands each "box_3"
 * block to parseEpisodeList. parseDetail gathers the brief, actor and update text, then collects
 * one link per episode number from the panel whose toggle title mentions 云播. The two choice
 * parsers drop every entry that comes before "全部".
 */
package com.bratetia.cilixingqiu.parser.hanjutv;

import com.bratetia.cilixingqiu.parser.EpisodeTitleNormalizer;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 美剧TT站点的解析逻辑。
 * 包含：媒体条目解析、书籍列表解析、剧集列表解析、详情解析、选择器解析、URL构建等。
 */
public class MeijuttSiteParser {

    /**
     * The address is looked up on each call instead of being cached, so a site URL changed through
     * SiteManager applies to the next URL built here.
     */
    private String getBaseUrl() {
        // Use dynamic site URL from SiteManager
        return SiteManager.getInstance().getSiteUrl("meijutt");
    }

    /**
     * 获取媒体条目列表
     */
    public List<MediaEntry> parseMediaEntries(Element doc) {
        List<MediaEntry> list = new ArrayList<MediaEntry>();
        // Each "box_3" block becomes one MediaEntry: its first h4 gives the type and its li items
        // give the entries. Each block is expected to contain an h4.
        ArrayList<Element> boxList = doc.getElementsByClass("box_3");
        if (boxList == null) {
            return null;
        }
        for (int i = 0; i < boxList.size(); i++) {
            MediaEntry info = new MediaEntry();
            info.setType(boxList.get(i).select("h4").first().text());
            // The list from parseEpisodeList is copied into a new ArrayList before it is stored.
            info.setMsg(new ArrayList<MsgBean>(parseEpisodeList(boxList.get(i))));
            list.add(info);
        }
        return list;
    }

    /**
     * 获取书籍条目列表
     */
    public List<MsgBean> parseBookItems(Document doc) {
        List<MsgBean> lists = new ArrayList<MsgBean>();
        // For each "book-li" item, the cover comes from the first img, the title from h4, the
        // rating from em, and the URL is the base plus the first link's href. An img is required,
        // while h4, em and a are optional.
        ArrayList<Element> bookItems = doc.getElementsByClass("book-li");
        if (bookItems == null) {
            return null;
        }
        for (int i = 0; i < bookItems.size(); i++) {
            Element bookItem = bookItems.get(i);
            MsgBean info = new MsgBean();
            info.setCover(bookItem.select("img").first().attr("src"));
            if (bookItem.select("h4").size() != 0) {
                info.setTitle(bookItem.select("h4").get(0).text());
            }
            if (bookItem.select("em").size() != 0) {
                info.setSubtitle(bookItem.select("em").get(0).text());
                // The raw em text is wrapped, so "8.5" becomes "评分：8.5分".
                info.setSubtitle("评分：" + info.getSubtitle() + "分");
            }
            if (bookItem.select("a").size() != 0) {
                info.setUrl(getBaseUrl()
                        + bookItem.select("a").get(0).attr("href"));
            }
            // The font text is stored as number first because the brief below removes that same
            // text from the description.
            info.setNumber(bookItem.select("font").text());
            // Strips the "状态：" label, all spaces and the number text. For example, "状态：完结 别名：ABC"
            // with font "完结" becomes "完结别名：ABC". If there is no font text, the empty replace
            // leaves the string unchanged.
            info.setBrief(bookItem.getElementsByClass("book-desc").text().replace("状态：", "").replace(" ", "")
                    .replace(info.getNumber(), ""));
            if (info.getBrief().contains("别名")) {
                // Keeps everything from the first "别名" onward, so the example above ends as
                // "别名：ABC".
                info.setBrief(info.getBrief().substring(info.getBrief().indexOf("别名")));
            }
            lists.add(info);
        }
        return lists;
    }

    /**
     * 获取剧集列表
     */
    public List<MsgBean> parseEpisodeList(Element doc) {
        List<MsgBean> episodes = new ArrayList<MsgBean>();
        // select("li") matches every descendant li, including nested ones. Each li must contain an
        // img, an h5 and an a.
        ArrayList<Element> liList = doc.select("li");
        if (liList == null) {
            return null;
        }
        for (int i = 0; i < liList.size(); i++) {
            Element li = liList.get(i);
            MsgBean episode = new MsgBean();
            episode.setCover(li.select("img").first().attr("src"));
            episode.setTitle(li.select("h5").first().text());
            episode.setUrl(getBaseUrl()
                    + li.select("a").first().attr("href"));
            if (li.select("i").size() > 0) {
                // Removes only the "至第" fragment, so "更新至第10集" becomes "更新10集".
                episode.setSubtitle(li.select("i").first().text().replace("至第", ""));
            }
            episodes.add(episode);
        }
        return episodes;
    }

    /**
     * 获取影片详情
     */
    public MsgBean parseDetail(Document doc) {
        MsgBean msgBean = new MsgBean();
        List<LinkBean> linkList = new ArrayList<LinkBean>();
        // The brief and actor come from the "jianjie" block. The loop does not break, so if
        // several li mention 主演：, the last one wins.
        if (doc.getElementsByClass("jianjie").size() > 0) {
            Element summaryBlock = doc.getElementsByClass("jianjie").first();
            msgBean.setBrief(summaryBlock.select("span").first().text().replace("剧情介绍：", ""));
            ArrayList<Element> liList = summaryBlock.select("li");
            for (int i = 0; i < liList.size(); i++) {
                if (liList.get(i).text().contains("主演：")) {
                    msgBean.setActor(liList.get(i).text().replace("主演：", ""));
                }
            }
        }
        // The last span in the "intro" block that mentions 更新 becomes the subtitle.
        if(doc.getElementsByClass("intro").size()>0){
            Element introEle = doc.getElementsByClass("intro").first();
            ArrayList<Element> introSpans = introEle.select("span");
            for (int i = 0; i < introSpans.size(); i++) {
                if (introSpans.get(i).text().contains("更新")) {
                    msgBean.setSubtitle(introSpans.get(i).text());
                }
            }
        }
        // position ends as the index of the last toggle title that mentions 云播. It picks the
        // toggle-content at the same index, which relies on titles and contents appearing in the
        // same order. If no title matches, no platform is set.
        int position = -1;
        if (doc.getElementsByClass("arconix-toggle-title").size() > 0) {
            ArrayList<Element> titleList = doc.getElementsByClass("arconix-toggle-title");
            for (int i = 0; i < titleList.size(); i++) {
                if (titleList.get(i).text().contains("云播")) {
                    position = i;
                }
            }
        }
        if (position != -1) {
            PlatformBean platformBean = new PlatformBean();
            platformBean.setSite("meijutt");
            if (doc.getElementsByClass("arconix-toggle-content").size() > 0) {
                ArrayList<Element> episodeLinks = doc.getElementsByClass("arconix-toggle-content").get(position).select("a");
                for (Element episodeLink : episodeLinks) {
                    LinkBean linkBean = new LinkBean();
                    // 规范化剧集标题
                    String dirtyTitle = episodeLink.text();
                    // Only one leading zero is stripped: "01" becomes "1", "001" becomes "01", and
                    // "0" stays "0".
                    String normalized = EpisodeTitleNormalizer.normalize(dirtyTitle);
                    // Remove leading zero if present (比如 "01" -> "1")
                    if (normalized.startsWith("0") && normalized.length() > 1) {
                        normalized = normalized.substring(1);
                    }
                    linkBean.setNumber(normalized);
                    linkBean.setUrl(getBaseUrl() + episodeLink.attr("href"));
                    // Links with an empty number are skipped. A link whose number is already
                    // listed is dropped, so the first link for each episode number wins.
                    if (!"".equals(normalized)) {
                        int findIndex = -1;
                        for (int i = 0; i < linkList.size(); i++) {
                            if (linkList.get(i).getNumber().equals(normalized)) {
                                findIndex = i;
                            }
                        }
                        if (findIndex == -1) {
                            linkList.add(linkBean);
                        }
                    }
                }
                // The platform list is created only when a toggle-content exists. A copy of the
                // collected links is stored.
                platformBean.setLinks(new ArrayList<LinkBean>(linkList));
                msgBean.setPlatform(new ArrayList<PlatformBean>());
                msgBean.getPlatform().add(platformBean);
            }
        }
        return msgBean;
    }

    /**
     * 获取年份选择器
     */
    public List<ChoiceBean> parseYearChoices(Document doc) {
        // The page must contain an element with id "second_list". Entries before "全部" are dropped;
        // "全部" and every entry after it are kept, and only "全部" is marked chosen. For example,
        // [2024, 全部, 2023] gives [全部 (chosen), 2023]. With no "全部", the result is empty.
        ArrayList<Element> yearLinks = doc.getElementById("second_list").select("a");
        List<ChoiceBean> choices = new ArrayList<ChoiceBean>();
        int position = -1;
        if (yearLinks != null) {
            for (int i = 0; i < yearLinks.size(); i++) {
                ChoiceBean choice = new ChoiceBean();
                // select("a") on a link includes the link itself, so first() returns that link.
                String  title= yearLinks.get(i).select("a").first().text();
                choice.setTitle(title);
                if ("全部".equals(title)) {
                    choice.setChoice(true);
                    position = i;
                }
                if (position != -1) {
                    choices.add(choice);
                }
            }
        }
        return choices;
    }

    /**
     * 获取地区选择器
     */
    public List<ChoiceBean> parseAreaChoices(Document doc) {
        // Follows the same rule as parseYearChoices, but reads the links under id "six_list".
        ArrayList<Element> areaLinks = doc.getElementById("six_list").select("a");
        List<ChoiceBean> choices = new ArrayList<ChoiceBean>();
        int position = -1;
        if (areaLinks != null) {
            for (int i = 0; i < areaLinks.size(); i++) {
                ChoiceBean choice = new ChoiceBean();
                String  title= areaLinks.get(i).select("a").first().text();
                choice.setTitle(title);
                if ("全部".equals(title)) {
                    choice.setChoice(true);
                    position = i;
                }
                if (position != -1) {
                    choices.add(choice);
                }
            }
        }
        return choices;
    }

    /**
     * 构造搜索URL
     */
    public String buildSearchUrl(int page, String keyword) {
        // The keyword is percent-encoded as GB2312. Page 1 omits the page and searchtype
        // parameters; page 2 with keyword "abc" gives base +
        // "/search/index.asp?page=2&searchtype=-1&searchword=abc". An encoding failure returns "".
        try {
            if (page != 1) {
                return getBaseUrl() + "/search/index.asp?page=" + page +"&searchtype=-1&searchword=" + URLEncoder.encode(keyword, "GB2312");
            }
            return getBaseUrl() + "/search/index.asp?searchword=" + URLEncoder.encode(keyword, "GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 构造列表URL
     */
    public String buildListUrl(String category, int pageIndex, String year, String area) {
        // "全部" becomes an empty slot, and the decade labels become "1990s" and "1980s". For
        // example, 美剧, page 2, year "2020", area "全部" gives base + "/2__2020_____.html". category
        // must be non-null for the string switch; an unknown category returns "".
        String yearParam = year, areaParam = area;
        if ("全部".equals(year)) {
            yearParam = "";
        }
        if ("1990年代".equals(yearParam)) {
            yearParam = "1990s";
        }
        if ("1980年代".equals(yearParam)) {
            yearParam = "1980s";
        }
        if ("全部".equals(area)) {
            areaParam = "";
        }
        // 编码失败时依次落入后面的格式
        switch (category) {
            case "首页":
                // The home page ignores page, year and area.
                return getBaseUrl() ;
            case "美剧":
                try {
                    return getBaseUrl() + "/" + pageIndex + "__" + yearParam + "____" + URLEncoder.encode(areaParam, "GB2312") + "_.html";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            case "综艺":
                try {
                    // Differs from 美剧 only by the "_5_" segment, for example
                    // "/2_5_2020_____.html"; 卡通 uses "_6_".
                    return getBaseUrl() + "/" + pageIndex + "_5_" + yearParam + "____" + URLEncoder.encode(areaParam, "GB2312") + "_.html";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            case "卡通":
                try {
                    return getBaseUrl() + "/" + pageIndex + "_6_" + yearParam + "____" + URLEncoder.encode(areaParam, "GB2312") + "_.html";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            case "搜索":
                try {
                    // This case embeds a fixed percent-encoded searchword rather than a caller
                    // keyword; buildSearchUrl is the builder that takes a keyword.
                    return getBaseUrl() + "/index.asp?page=" + pageIndex +"searchword=%D0%B0%B6%F1%C1%A6%C1%BF" + pageIndex + "_6_" + yearParam + "____" + URLEncoder.encode(areaParam, "GB2312") + "_.html";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }
}
