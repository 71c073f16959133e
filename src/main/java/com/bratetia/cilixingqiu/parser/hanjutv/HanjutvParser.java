/*
 * Scrapes hanjutv pages into MediaEntry, MsgBean and ChoiceBean objects and builds the site's
 * search and category URLs. Home-page "mod" sections become typed groups whose items come from
 * parseItemsFromElement. List, search and detail pages each have their own method, and the two bar
 * parsers build selectable choices. Relative links and covers are made absolute with the site URL
 * from SiteManager, read afresh on every call. The content type is inferred from whether an item
 * URL contains hanju, dianying or zongyi.
 */
package com.bratetia.cilixingqiu.parser.hanjutv;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HanjutvParser {

    /**
     * Looked up on every call, so a base URL changed in SiteManager applies to the next parse.
     */
    private String getBaseUrl() {
        return SiteManager.getInstance().getSiteUrl("hanjutv");
    }

    /**
     * 解析媒体列表（跳过第 1 和第 3 个分区）
     */
    public List<MediaEntry> parseMediaSections(Element doc) {
        List<MediaEntry> mediaBeans = new ArrayList<>();
        // Sections are picked purely by position, so any change in the page's section order
        // changes which groups are kept.
        ArrayList<Element> sections = doc.getElementsByClass("mod");
        if (sections == null) {
            return null;
        }
        for (int i = 0; i < sections.size(); i++) {
            if (i == 0 || i == 2) {
                continue;
            }
            MediaEntry mediaBean = new MediaEntry();
            // The group name is the text of the section's first mod-head-name element.
            mediaBean.setType(sections.get(i).getElementsByClass("mod-head-name").first().text());
            List<MsgBean> msgBeans = parseItemsFromElement(sections.get(i));
            // The items are copied into a fresh list before being stored.
            mediaBean.setMsg(new ArrayList<>(msgBeans));
            mediaBeans.add(mediaBean);
        }
        return mediaBeans;
    }

    /**
     * 解析精选列表（第 2 和第 8 个分区）
     */
    public List<MediaEntry> parseFeaturedSections(Element doc) {
        List<MediaEntry> mediaBeans = new ArrayList<>();
        ArrayList<Element> sections = doc.getElementsByClass("mod");
        if (sections == null) {
            return null;
        }
        for (int i = 0; i < sections.size(); i++) {
            // Index 1 is also kept by parseMediaSections, so that section appears in both results.
            if (i == 1 || i == 7) {
                MediaEntry mediaBean = new MediaEntry();
                mediaBean.setType(sections.get(i).getElementsByClass("mod-head-name").first().text());
                List<MsgBean> msgBeans = parseItemsFromElement(sections.get(i));
                mediaBean.setMsg(new ArrayList<>(msgBeans));
                mediaBeans.add(mediaBean);
            }
        }
        return mediaBeans;
    }

    /**
     * 从 Document 中解析 m-item 列表
     */
    public List<MsgBean> parseItems(Document doc) {
        // Same item logic as parseItemsFromElement, applied to every m-item in the whole document.
        List<MsgBean> msgBeans = new ArrayList<>();
        ArrayList<Element> mItems = doc.getElementsByClass("m-item");
        if (mItems == null) {
            return null;
        }
        for (int i = 0; i < mItems.size(); i++) {
            Element mItem = mItems.get(i);
            MsgBean msgBean = new MsgBean();
            // The cover comes from the data-original attribute of the item's first div. A value
            // without "http" is treated as site-relative and prefixed with the base URL.
            String cover = mItem.select("div").get(0).attr("data-original");
            if (!cover.contains("http")) {
                cover = getBaseUrl() + cover;
            }
            msgBean.setCover(cover);

            // Title, URL and type come from the second anchor. Items with fewer than two anchors
            // are still added, with only a cover.
            if (mItem.select("a").size() > 1) {
                String title = mItem.select("a").get(1).text();
                // Spaces are removed first, then everything from the first slash on is cut, so
                // "Name A / Name B" becomes "NameA".
                title = title.replaceAll(" ", "");
                if (title.contains("/")) {
                    title = title.substring(0, title.indexOf("/"));
                }
                msgBean.setTitle(title);
                msgBean.setUrl(getBaseUrl() + mItem.select("a").get(1).attr("href"));
                // The hanju check stands alone, so a URL that also contains dianying or zongyi
                // ends up with that later type instead.
                if (msgBean.getUrl().contains("hanju")) {
                    msgBean.setType("韩剧");
                }
                if (msgBean.getUrl().contains("dianying")) {
                    msgBean.setType("电影");
                } else if (msgBean.getUrl().contains("zongyi")) {
                    msgBean.setType("综艺");
                }
            }
            msgBeans.add(msgBean);
        }
        return msgBeans;
    }

    /**
     * 从 Element 中解析 m-item 列表
     */
    public List<MsgBean> parseItemsFromElement(Element element) {
        // Used by both section parsers. It searches only within the given element, so items from
        // other sections are not mixed in.
        List<MsgBean> msgBeans = new ArrayList<>();
        ArrayList<Element> mItems = element.getElementsByClass("m-item");
        if (mItems == null) {
            return null;
        }
        for (int i = 0; i < mItems.size(); i++) {
            Element mItem = mItems.get(i);
            MsgBean msgBean = new MsgBean();
            String cover = mItem.select("div").get(0).attr("data-original");
            if (!cover.contains("http")) {
                cover = getBaseUrl() + cover;
            }
            msgBean.setCover(cover);

            if (mItem.select("a").size() > 1) {
                String title = mItem.select("a").get(1).text();
                title = title.replaceAll(" ", "");
                if (title.contains("/")) {
                    title = title.substring(0, title.indexOf("/"));
                }
                msgBean.setTitle(title);
                msgBean.setUrl(getBaseUrl() + mItem.select("a").get(1).attr("href"));
                if (msgBean.getUrl().contains("hanju")) {
                    msgBean.setType("韩剧");
                }
                if (msgBean.getUrl().contains("dianying")) {
                    msgBean.setType("电影");
                } else if (msgBean.getUrl().contains("zongyi")) {
                    msgBean.setType("综艺");
                }
            }

            msgBeans.add(msgBean);
        }
        return msgBeans;
    }

    /**
     * 解析详情页
     */
    public MsgBean parseDetail(String type, Document doc) {
        MsgBean msgBean = new MsgBean();
        ArrayList<LinkBean> linkBeans = new ArrayList<>();

        // Expects the first desc block to list at least four li rows: row 0 is read as area, row 2
        // as actors and row 3 as update status, while row 1 is not read.
        ArrayList<Element> descs = doc.getElementsByClass("desc");
        Element desc = descs.get(0);
        ArrayList<Element> lis = desc.select("li");
        String area = lis.get(0).text().replace("年代：", "");
        String actors = lis.get(2).text().replace("主演：", "");
        // Commas in the actor list become "|" separators.
        actors = actors.replaceAll(",", "|");
        String date = lis.get(3).text();
        // A status without "更新" marks the title finished (finish 1). "更新至12" leaves finish unset
        // and produces the subtitle "12".
        if (!date.contains("更新")) {
            msgBean.setFinish(1);
        }
        date = date.replaceAll("更新至", "");
        msgBean.setSubtitle(date);
        msgBean.setActor(actors);
        // A value of "0" maps to just "韩国"; anything else gets the prefix, so "2019" becomes
        // "韩国|2019".
        if ("0".equals(area)) {
            area = "韩国";
        } else {
            area = "韩国|" + area;
        }
        msgBean.setArea(area);
        Element introBlock = doc.getElementsByClass("albumDetailIntroTxt").first();
        Element p = introBlock.select("p").first();
        // The brief is read from the paragraph's data-content attribute, not from its text.
        String detail = p.attr("data-content");
        msgBean.setBrief(detail);

        PlatformBean platformBean = new PlatformBean();
        platformBean.setSite("hanjutv");
        // Anything not typed 电影 is treated as a series with an episode list, while 电影 gets a
        // single play link.
        if (!"电影".equals(type)) {
            ArrayList<Element> albumSelects = doc.getElementsByClass("albumSelect");
            // Without an episode selector the bean is returned with no platform list set.
            if (albumSelects == null) {
                return msgBean;
            }
            if (albumSelects.size() == 0) {
                return msgBean;
            }
            Element albumSelect = albumSelects.get(0);
            ArrayList<Element> albums = albumSelect.select("a");
            if (albums == null) {
                return msgBean;
            }
            for (Element album : albums) {
                LinkBean linkBean = new LinkBean();
                String episode = album.text();
                // A single leading zero is dropped from labels longer than one character, so "05"
                // becomes "5" while "0" stays.
                if (episode.startsWith("0") && episode.length() > 1) {
                    episode = episode.substring(1);
                }
                linkBean.setNumber(episode);
                linkBean.setUrl(getBaseUrl() + album.attr("href"));
                // Empty labels are skipped, and a number already in the list is not added again,
                // so the first link for each episode number wins.
                if (!"".equals(episode)) {
                    int index = -1;
                    for (int i = 0; i < linkBeans.size(); i++) {
                        if (linkBeans.get(i).getNumber().equals(episode)) {
                            index = i;
                        }
                    }
                    if (index == -1) {
                        linkBeans.add(linkBean);
                    }
                }
            }
            platformBean.setLinks(new ArrayList<>(linkBeans));
        } else {
            Elements albumDetailMedia = doc.getElementsByClass("albumDetailMedia");
            if (albumDetailMedia.first() == null) {
                return msgBean;
            }
            if (albumDetailMedia.first().select("a").first() == null) {
                return msgBean;
            }
            String title = albumDetailMedia.first().select("a").first().text();
            // A link titled 暂无资源 leaves the platform without a link, but the platform is still
            // attached below.
            if (!title.equals("暂无资源")) {
                platformBean.setLink(getBaseUrl() + albumDetailMedia.first().select("a").first().attr("href"));
            }
        }
        // The platform list is replaced with a new one that holds only this platform.
        msgBean.setPlatform(new ArrayList<>());
        msgBean.getPlatform().add(platformBean);
        return msgBean;
    }

    /**
     * 解析搜索结果
     */
    public List<MsgBean> parseSearchResults(Document doc) {
        List<MsgBean> msgBeans = new ArrayList<>();
        // Each searchItem block becomes one candidate, and each of its fields is filled only when
        // the matching elements exist.
        ArrayList<Element> divs = doc.getElementsByClass("searchItem");
        if (divs == null) {
            return null;
        }
        for (int i = 0; i < divs.size(); i++) {
            Element div = divs.get(i);
            MsgBean msgBean = new MsgBean();

            if (div.select("img").size() > 0) {
                Element image = div.select("img").get(0);
                String imageUrl = image.attr("data-original");
                // Here the cover is prefixed only when it does not start with "http", whereas the
                // item parsers test whether it contains "http".
                if (!imageUrl.startsWith("http")) {
                    imageUrl = getBaseUrl() + imageUrl;
                }
                msgBean.setCover(imageUrl);
            }
            if (div.getElementsByClass("title").size() > 0) {
                // The text of all title elements in the block is joined before the space and slash
                // trimming.
                String title = div.getElementsByClass("title").text();
                title = title.replaceAll(" ", "");
                if (title.contains("/")) {
                    title = title.substring(0, title.indexOf("/"));
                }
                msgBean.setTitle(title);
            }
            // li 0, 1 and 2 become number, subtitle and brief, each only if that many li exist.
            if (div.select("li").size() > 0) {
                Element leader = div.select("li").get(0);
                msgBean.setNumber(leader.text());
            }
            if (div.select("li").size() > 1) {
                Element date = div.select("li").get(1);
                msgBean.setSubtitle(date.text());
            }
            if (div.select("li").size() > 2) {
                Element profile = div.select("li").get(2);
                msgBean.setBrief(profile.text());
            }
            if (div.select("a").size() > 0) {
                Element link = div.select("a").get(0);
                msgBean.setUrl(getBaseUrl() + link.attr("href"));
                // Only results whose URL contains hanju or dianying are added to the list. A
                // zongyi result gets its type but is not kept, and a block without an anchor is
                // never added.
                if (msgBean.getUrl().contains("hanju")) {
                    msgBean.setType("韩剧");
                    msgBeans.add(msgBean);
                }
                if (msgBean.getUrl().contains("dianying")) {
                    msgBean.setType("电影");
                    msgBeans.add(msgBean);
                } else if (msgBean.getUrl().contains("zongyi")) {
                    msgBean.setType("综艺");
                }
            }
        }
        return msgBeans;
    }

    /**
     * 解析分页栏
     */
    public List<ChoiceBean> parseChoices(Document doc) {
        List<ChoiceBean> choiceBeans = new ArrayList<>();
        // A null document gives an empty list.
        if (doc != null) {
            // Every li in the given document becomes a page choice titled by position, 1 to n. The
            // first is marked chosen, and each keeps its class attribute.
            ArrayList<Element> lis = doc.select("li");
            for (int i = 0; i < lis.size(); i++) {
                ChoiceBean choiceBean = new ChoiceBean();
                if (i == 0) {
                    choiceBean.setChoice(true);
                }
                choiceBean.setClassName(lis.get(i).attr("class"));
                choiceBean.setTitle("" + (i + 1));
                choiceBeans.add(choiceBean);
            }
        }
        return choiceBeans;
    }

    /**
     * 解析类型选择栏
     */
    public List<ChoiceBean> parseSwiperChoices(Document doc) {
        ArrayList<Element> navs = doc.getElementsByClass("swiper-slide");
        List<ChoiceBean> choiceBeans = new ArrayList<>();
        int index = -1;
        if (navs != null) {
            // Titles come from each slide's first anchor. Slides before the first 全部 are dropped,
            // and 全部 itself is never added even though it is marked chosen, so 热门, 全部, 2019, 2018
            // gives just 2019 and 2018.
            for (int i = 0; i < navs.size(); i++) {
                ChoiceBean choiceBean = new ChoiceBean();
                String title = navs.get(i).select("a").first().text();
                choiceBean.setTitle(title);
                if ("全部".equals(title)) {
                    choiceBean.setChoice(true);
                    index = i;
                }
                if (index != -1) {
                    if (!"全部".equals(title)) {
                        choiceBeans.add(choiceBean);
                    }
                }
            }
        }
        return choiceBeans;
    }

    /**
     * 构建搜索 URL
     */
    public String buildSearchUrl(int page, String keyWords) {
        // Page 1 leaves out the page parameter; the keywords are appended without encoding.
        if (page == 1) {
            return getBaseUrl() + "/index.php?c=so&module=video&keyword=" + keyWords;
        } else {
            return getBaseUrl() + "/index.php?c=so&module=video&keyword=" + keyWords + "&page=" + page;
        }
    }

    /**
     * 构建分类 URL
     */
    public String buildCategoryUrl(String category, int page, String year) {
        // Before the category is matched, "全部" becomes no year filter and "更早" becomes the year
        // 2003.
        if ("全部".equals(year)) {
            year = "";
        }
        if ("更早".equals(year)) {
            year = "2003";
        }
        // "首页" returns the bare base URL, and unknown categories give "". Within a category, "热门"
        // picks the hot page and an empty year the full list, with no page suffix on page 1. Any
        // other year is a year filter that always carries the page, so 韩剧, 2019, page 2 gives
        // "/v_all/list-catid-7-year-2019-page-2.html".
        switch (category) {
            case "首页":
                return getBaseUrl();
            case "韩剧":
                if ("热门".equals(year)) {
                    return getBaseUrl() + "/hanju/";
                } else if ("".equals(year)) {
                    if (page == 1) {
                        return getBaseUrl() + "/v_all/list-catid-7.html";
                    } else {
                        return getBaseUrl() + "/v_all/list-catid-7-page-" + page + ".html";
                    }
                } else {
                    return getBaseUrl() + "/v_all/list-catid-7-year-" + year + "-page-" + page + ".html";
                }
            // 电影 follows the same rules as 韩剧, using catid 11 and the /dianying/ hot page.
            case "电影":
                if ("热门".equals(year)) {
                    return getBaseUrl() + "/dianying/";
                } else if ("".equals(year)) {
                    if (page == 1) {
                        return getBaseUrl() + "/v_all/list-catid-11.html";
                    } else {
                        return getBaseUrl() + "/v_all/list-catid-11-page-" + page + ".html";
                    }
                } else {
                    return getBaseUrl() + "/v_all/list-catid-11-year-" + year + "-page-" + page + ".html";
                }
            default:
                return "";
        }
    }
}
