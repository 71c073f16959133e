/*
 * Turns jsoup documents from one site into MsgBean, MediaEntry and ChoiceBean objects, and builds
 * that site's list, search and channel page URLs. The build methods produce page addresses. The
 * parse methods read fetched pages: parseMediaEntries reads home sections, parseBoxList and
 * parseVideoList read poster grids, parseSearchResults reads search hits, and parseDetail reads
 * one show's info and play lists. Every relative link and cover is prefixed with the base URL from
 * SiteManager. The only other state is the fixed label array: getCategoryChoices exposes it as
 * choices, and buildListUrl turns those same labels back into path codes.
 */
package com.bratetia.cilixingqiu.parser.hanjutv;

import com.bratetia.cilixingqiu.parser.EpisodeTitleNormalizer;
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

public class PageParser {

    /**
     * Order matters: index 0 is preselected by getCategoryChoices, and every label except "全部"
     * must have a matching branch in buildListUrl, or it falls back to an empty category code.
     */
    private String[] categoryNames = new String[]{"全部", "古装", "武侠", "警匪", "神话", "科幻", "悬疑",
            "历史", "都市", "家庭", "搞笑", "偶像", "言情", "时装", "商战", "剧情", "犯罪"};

    /**
     * Looked up from the SiteManager singleton on every call rather than held in a field, so each
     * URL uses whatever address is registered under "yueyuju" at that moment.
     */
    private String getBaseUrl() {
        return SiteManager.getInstance().getSiteUrl("yueyuju");
    }

    /**
     * 详情页解析
     ************************************************************************************************************/
    public MsgBean parseDetail(Document doc, String url) {
        // 获取TV info所有信息
        Elements infoDiv = doc.getElementsByClass("p_txt");
        // A page without a "p_txt" block yields null, not an empty bean, so callers must handle
        // null.
        if (infoDiv.isEmpty()) return null;
        MsgBean tv = new MsgBean();
        // 获取TV info里的详细信息标签

        ArrayList<Element> infoLines = infoDiv.first().getElementsByTag("p");
        // 额外信息
        String year = "";
        String area = "";
        String points = "";
        String actor = "";
        // Each info line is checked against every label, and a matching line overwrites the
        // earlier value. For example, "评分：8.5 分" leaves points as "8.5", and "主演：A / B" becomes
        // "A|B" once spaces are removed and slashes turned into bars.
        for (int i = 0; i < infoLines.size(); i++) {
            if (infoLines.get(i).text().contains("首播：")) {
                year = infoLines.get(i).text().replace("首播：", "");
            }
            if (infoLines.get(i).text().contains("发音：")) {
                area = infoLines.get(i).text().replace("发音：", "");
            }
            if (infoLines.get(i).text().contains("状态：")) {
                String status = infoLines.get(i).text().replace("状态：", "");
                // Status text containing "完" counts as finished, one containing "预告片" counts as a
                // trailer, and any other status text is treated as still airing.
                if (status.contains("完")) {
                    tv.setSubtitle("完结");
                } else if (status.contains("预告片")) {
                    tv.setSubtitle("预告片");
                } else {
                    tv.setSubtitle("连载中");
                }
            }
            if (infoLines.get(i).text().contains("评分：")) {
                points = infoLines.get(i).text().replace("评分：", "").replace(" 分", "");
            }
            if (infoLines.get(i).text().contains("主演：")) {
                actor = infoLines.get(i).text().replace("主演：", "").replaceAll(" ", "").replaceAll("/", "|");
            }
        }

        // 首播与发音合并为地区信息
        if (!"".equals(year)) {
            if (!"".equals(area)) {
                year = year + "|" + area;
            }
        } else {
            if (!"".equals(area)) {
                year = area;
            } else {
                year = "";
            }
        }
        tv.setArea(year);
        if (!"".equals(points)) {
            tv.setNumber(points + "分");
        }
        if (!"".equals(actor)) {
            tv.setActor(actor);
        }
        if (doc.getElementById("sec_info_intro_all") != null) {
            tv.setBrief(doc.getElementById("sec_info_intro_all").text());
        }
        // The short intro is used only when the full intro element is missing or has empty text.
        if ((tv.getBrief() == null || "".equals(tv.getBrief())) && doc.getElementById("sec_info_intro") != null) {
            tv.setBrief(doc.getElementById("sec_info_intro").text());
        }

        // 获取所有的list_play标签
        ArrayList<Element> playLists = doc.getElementsByClass("list_play");
        if (playLists == null) return tv;
        // Blocks are counted first so that the label decision below knows whether a language has
        // more than one cloud-play source.
        int cantonCount = 0;
        int mandarinCount = 0;
        for (int i = 0; i < playLists.size(); i++) {
            String headerType = playLists.get(i).getElementsByTag("h2").text();
            if (headerType.contains("粤语") && headerType.contains("云播")) {
                cantonCount++;
            }
            if (headerType.contains("国语") && headerType.contains("云播")) {
                mandarinCount++;
            }
        }
        List<PlatformBean> platform = new ArrayList<>();
        for (int j = 0; j < playLists.size(); j++) {
            Element playList = playLists.get(j);
            String headerType = playList.getElementsByTag("h2").text();
            // Only headers containing "云播" become platforms. A cloud block whose header names
            // neither 粤语 nor 国语 still gets its links, but no site label is set.
            if (headerType.contains("云播")) {
                PlatformBean platformBean = new PlatformBean();
                if (headerType.contains("粤语")) {
                    if (cantonCount <= 1) {
                        platformBean.setSite("粤语");
                    } else {
                        // The suffix is the block's position among all list_play blocks, not among
                        // Cantonese ones. With Cantonese cloud blocks at positions 0 and 2, the
                        // labels are "粤-1" and "粤-3".
                        platformBean.setSite("粤-" + (j + 1));
                    }
                } else if (headerType.contains("国语")) {
                    if (mandarinCount <= 1) {
                        platformBean.setSite("国语");
                    } else {
                        platformBean.setSite("国-" + (j + 1));
                    }
                }
                List<LinkBean> links = new ArrayList<>();
                // 获取每个list_play标签内的详细链接
                ArrayList<Element> episodeLinks = playList.getElementsByTag("a");
                for (int n = 0; n < episodeLinks.size(); n++) {
                    Element link = episodeLinks.get(n);
                    LinkBean linkBean = new LinkBean();
                    String linkNum = EpisodeTitleNormalizer.normalize(link.text());
                    // Drops one leading zero only when something follows it, so "05" becomes "5"
                    // but "0" stays "0".
                    if (linkNum.startsWith("0") && linkNum.length() > 1) {
                        linkNum = linkNum.substring(1);
                    }
                    linkBean.setNumber(linkNum);
                    // Each href is appended to the detail URL after any "index.html" in it is
                    // removed, so links resolve against the show's directory.
                    linkBean.setUrl(url.replace("index.html", "") + link.attr("href"));
                    links.add(linkBean);
                }
                platformBean.setLinks(links);
                platform.add(platformBean);
            }
            tv.setPlatform(platform);
        }
        return tv;
    }

    /**
     * 首页解析
     ************************************************************************************************************/
    public List<MediaEntry> parseMediaEntries(Element doc) {
        List<MediaEntry> entries = new ArrayList<>();
        // 获取所有的box标签
        ArrayList<Element> body = doc.getElementsByClass("box");
        // Each "box" becomes one section. Its title text, minus the "更多" link label, becomes the
        // type, and its list items are parsed by parseVideoList.
        if (body == null) return null;
        for (int i = 0; i < body.size(); i++) {
            MediaEntry mediaEntry = new MediaEntry();
            String type = body.get(i).getElementsByClass("title").first().text();
            mediaEntry.setType(type.replace("更多", ""));
            mediaEntry.setMsg(new ArrayList<>(parseVideoList(body.get(i))));
            entries.add(mediaEntry);
        }
        return entries;
    }

    public List<MsgBean> parseBoxList(Document doc) {
        // 获取所有的box标签
        Elements box = doc.getElementsByClass("box");
        // Only the first box is read. A page with no box gives null.
        if (box.isEmpty()) return null;
        return parseVideoList(box.first());
    }

    public List<MsgBean> parseVideoList(Element box) {
        // 构建输出封装对象
        List<MsgBean> items = new ArrayList<>();
        // 获取box标签中所有的li节点
        ArrayList<Element> videoLi = box.getElementsByTag("li");
        // Each li must hold an img and an a element, because first() is dereferenced directly on
        // both.
        if (videoLi == null) return null;
        for (int j = 0; j < videoLi.size(); j++) {
            Element video = videoLi.get(j);
            // 构造每个独立的电影对象
            MsgBean mediaDto = new MsgBean();
            // 获取图像链接
            String linkImg = video.getElementsByTag("img").first().attr("src");
            // 获取电影名
            String mediaName = video.getElementsByTag("img").first().attr("alt");
            // The prefix test is case-insensitive, so absolute "HTTP…" covers are kept. Any other
            // value is treated as a path on the base URL.
            if (!(linkImg.toLowerCase().startsWith("http"))) {
                linkImg = getBaseUrl() + linkImg;
            }
            mediaDto.setCover(linkImg);
            // Keeps only the text before the first slash, so "Name/Alias" gives "Name".
            if (mediaName.contains("/")) {
                mediaName = mediaName.substring(0, mediaName.indexOf("/"));
            }
            // Spaces are stripped first, then " 国语版" is put back with a single space, while the
            // Cantonese and re-release markers and any parentheses are dropped. For example, "X
            // (粤语版)" gives "X".
            String name = mediaName.replaceAll(" ", "")
                    .replaceAll("国语版", " 国语版")
                    .replaceAll("粤语版", "")
                    .replaceAll("重映版", "")
                    .replaceAll("\\(", "")
                    .replaceAll("\\)", "");
            mediaDto.setTitle(name);
            // 获取电影链接
            String linkMedia = video.getElementsByTag("a").first().attr("href");
            // Unlike the cover, the page link is always prefixed, so hrefs are assumed to be
            // site-relative.
            mediaDto.setUrl(getBaseUrl() + linkMedia);
            // 获取电影的副标题
            Elements emElements = video.getElementsByTag("em");
            if (emElements != null && emElements.size() > 0) {
                Element em = emElements.first();
                if (em != null) {
                    String tag = em.text();
                    // Only the first em is read. "完" maps to 完结 and trailer text to 预告片. Otherwise
                    // an "更新至" tag is normalized, gets 集 appended and loses one leading zero, and
                    // any other text only loses one leading zero.
                    if (tag.contains("完")) {
                        tag = "完结";
                        mediaDto.setSubtitle(tag);
                    } else if (tag.contains("预告片")) {
                        tag = "预告片";
                        mediaDto.setSubtitle(tag);
                    } else {
                        if (tag.contains("更新至")) {
                            tag = EpisodeTitleNormalizer.normalize(tag) + "集";
                            if (tag.startsWith("0")) {
                                tag = tag.substring(1);
                            }
                        } else if (tag.startsWith("0")) {
                            tag = tag.substring(1);
                        }
                        mediaDto.setSubtitle(tag);
                    }
                }
            }
            // 加入到vo数组
            items.add(mediaDto);
        }
        return items;
    }

    /**
     * 搜索页解析
     ************************************************************************************************************/
    public List<MsgBean> parseSearchResults(Document doc) {
        // 构建输出封装对象
        List<MsgBean> items = new ArrayList<>();
        // 获取搜索结果列表
        Elements search = doc.getElementsByClass("search_list");
        // A page without a "search_list" block gives null, while a block with no li items gives an
        // empty list.
        if (search == null) return null;
        if (search.first() == null) {
            return null;
        }
        ArrayList<Element> videoLi = search.first().getElementsByTag("li");
        for (int j = 0; j < videoLi.size(); j++) {
            Element video = videoLi.get(j);
            // 构造每个独立的电影对象
            MsgBean mediaDto = new MsgBean();
            // 获取图像链接
            String linkImg = video.getElementsByTag("img").first().attr("src");
            // 获取电影名
            String mediaName = video.getElementsByTag("img").first().attr("alt");
            if (!(linkImg.toLowerCase().startsWith("http"))) {
                linkImg = getBaseUrl() + linkImg;
            }
            mediaDto.setCover(linkImg);
            if (mediaName.contains("/")) {
                mediaName = mediaName.substring(0, mediaName.indexOf("/"));
            }
            String name = mediaName.replaceAll(" ", "")
                    .replaceAll("国语版", " 国语版")
                    .replaceAll("粤语版", "")
                    .replaceAll("重映版", "")
                    .replaceAll("\\(", "")
                    .replaceAll("\\)", "");
            mediaDto.setTitle(name);

            // 获取电影链接
            if (!(video.getElementsByTag("a") == null || video.getElementsByTag("a").size() == 0)) {
                String linkMedia = video.getElementsByTag("a").first().attr("href");
                mediaDto.setUrl(getBaseUrl() + linkMedia);
            }
            String score = "";
            if (video.getElementsByClass("score") != null && video.getElementsByClass("score").size() > 0) {
                score = video.getElementsByClass("score").first().text();
                // Here the subtitle carries the score, while the episode state goes to number, the
                // reverse of parseVideoList. An empty score and the value "10" both show as 暂无评分,
                // and "8.2" shows as "评分：8.2分".
                mediaDto.setSubtitle(!"".equals(score) && !"10".equals(score) ? "评分：" + score + "分" : "暂无评分");
            }
            // 获取电影的副标题
            Elements emElements = video.getElementsByTag("em");
            if (emElements != null && emElements.size() > 0) {
                Element em = emElements.first();
                if (em != null) {
                    String tag = em.text();
                    // Status mapping: 完 gives 完结 and 预告 gives 预告. An "更新至" tag is normalized,
                    // loses one leading zero and becomes "至第N集", and any other text becomes "至第"
                    // plus the text without its leading zero.
                    if (tag.contains("完")) {
                        tag = "完结";
                        mediaDto.setNumber(tag);
                    } else if (tag.contains("预告")) {
                        tag = "预告";
                        mediaDto.setNumber(tag);
                    } else {
                        if (tag.contains("更新至")) {
                            tag = EpisodeTitleNormalizer.normalize(tag);
                            if (tag.startsWith("0")) {
                                tag = tag.substring(1);
                            }
                            tag = "至第" + tag + "集";
                        } else {
                            if (tag.startsWith("0")) {
                                tag = tag.substring(1);
                            }
                            tag = "至第" + tag;
                        }
                        mediaDto.setNumber(tag);
                    }
                }
            }
            if (video.getElementsByClass("intro") != null && video.getElementsByClass("intro").size() > 0) {
                // The intro is cleaned in order. The title and score text are removed, everything
                // before "主演" is cut, the premiere label becomes a line break and the
                // pronunciation label a slash, everything from the first "更新" on is dropped, and
                // the remaining spaces are removed.
                String intro = video.getElementsByClass("intro").text().replace(name, "").replace(score, "");
                if (intro.contains("主演")) {
                    intro = intro.substring(intro.indexOf("主演"));
                }
                intro = intro.replace("首播：", "<br>").replace("发音：", "/");
                if (intro.contains("更新")) {
                    intro = intro.substring(0, intro.indexOf("更新"));
                }
                intro = intro.replace(" ", "");
                mediaDto.setBrief(intro);
            } else {
                // Hits without an intro get an empty brief rather than null.
                mediaDto.setBrief("");
            }
            // 加入到vo数组
            items.add(mediaDto);
        }
        return items;
    }

    /**
     * 分类页面解析
     ************************************************************************************************************/
    public List<ChoiceBean> getCategoryChoices() {
        // Builds a fresh list on each call, so callers can change the choice flags without
        // affecting later calls.
        List<ChoiceBean> list = new ArrayList<>();
        for (int j = 0; j < categoryNames.length; j++) {
            ChoiceBean choice = new ChoiceBean();
            choice.setTitle(categoryNames[j]);
            if (j == 0) {
                choice.setChoice(true);
            }
            list.add(choice);
        }
        return list;
    }

    /**
     * Year labels come straight from the links inside "iScroll_2". Only the "全部" entry is
     * preselected, and a page without that element gives an empty list.
     */
    public List<ChoiceBean> parseYearChoices(Document doc) {
        Element yearBar = doc.getElementById("iScroll_2");
        List<ChoiceBean> list = new ArrayList<>();
        if (yearBar != null) {
            ArrayList<Element> yearLinks = yearBar.getElementsByTag("a");
            for (int m = 0; m < yearLinks.size(); m++) {
                ChoiceBean choice = new ChoiceBean();
                String title = yearLinks.get(m).text();
                choice.setTitle(title);
                if ("全部".equals(title)) {
                    choice.setChoice(true);
                }
                list.add(choice);
            }
        }
        return list;
    }

    public String buildListUrl(String year, String category, int pageNum) {
        String categoryCode;
        String yearCode;
        // Decade labels map to the year codes below. Any other year value is passed through
        // unchanged.
        if ("全部".equals(year)) {
            yearCode = "";
        } else if ("00年".equals(year)) {
            yearCode = "01";
        } else if ("90年".equals(year)) {
            yearCode = "90";
        } else if ("80年".equals(year)) {
            yearCode = "80";
        } else if ("以后".equals(year)) {
            yearCode = "70";
        } else {
            // Any other label, such as a plain year like "2015", is used as it is in the URL.
            yearCode = year;
        }

        if ("古装".equals(category)) {
            categoryCode = "guzhuang";
        } else if ("武侠".equals(category)) {
            categoryCode = "wuxia";
        } else if ("警匪".equals(category)) {
            categoryCode = "jingfei";
        } else if ("神话".equals(category)) {
            categoryCode = "shenhua";
        } else if ("科幻".equals(category)) {
            categoryCode = "kehuan";
        } else if ("悬疑".equals(category)) {
            categoryCode = "xuanyi";
        } else if ("历史".equals(category)) {
            categoryCode = "lishi";
        } else if ("都市".equals(category)) {
            categoryCode = "dushi";
        } else if ("家庭".equals(category)) {
            categoryCode = "jiating";
        } else if ("搞笑".equals(category)) {
            categoryCode = "gaoxiao";
        } else if ("偶像".equals(category)) {
            categoryCode = "ouxiang";
        } else if ("言情".equals(category)) {
            categoryCode = "yanqing";
        } else if ("时装".equals(category)) {
            categoryCode = "shizhuang";
        } else if ("商战".equals(category)) {
            categoryCode = "shangzhan";
        } else if ("剧情".equals(category)) {
            categoryCode = "juqing";
        } else if ("犯罪".equals(category)) {
            categoryCode = "fanzui";
        } else {
            // "全部" and any unknown label both give an empty category code, so the URL starts with
            // "/list/_".
            categoryCode = "";
        }
        // For category "古装", year "全部" and page 2, this gives base +
        // "/list/guzhuang______0_2.html".
        return getBaseUrl() + "/list/" + categoryCode + "_" + yearCode + "_____0_" + pageNum + ".html";
    }

    public String buildSearchUrl(int pageNum, String keyword) {
        // Page 1 has no page parameter. For page 3 the address ends with "&page=3.html", and the
        // keyword is concatenated as given.
        if (pageNum == 1) {
            return getBaseUrl() + "/search.html?keyword=" + keyword;
        }
        return getBaseUrl() + "/search.html?keyword=" + keyword + "&page=" + pageNum + ".html";
    }

    public String buildChannelUrl(String channel, int pageNum) {
        String url = "";
        // Page 1 of each section uses index.html and later pages use "<n>.html". The home page
        // ignores pageNum, and an unknown channel gives an empty string.
        switch (channel) {
            case "首页":
                url = getBaseUrl() + "/index.html";
                break;
            case "人气":
                if (pageNum == 1) {
                    url = getBaseUrl() + "/reboju/index.html";
                } else {
                    url = getBaseUrl() + "/reboju/" + pageNum + ".html";
                }
                break;
            case "经典":
                if (pageNum == 1) {
                    url = getBaseUrl() + "/jingdianju/index.html";
                } else {
                    url = getBaseUrl() + "/jingdianju/" + pageNum + ".html";
                }
                break;
            case "综艺":
                if (pageNum == 1) {
                    url = getBaseUrl() + "/yule/index.html";
                } else {
                    url = getBaseUrl() + "/yule/" + pageNum + ".html";
                }
                break;
        }
        return url;
    }
}
