/*
 * Pulls data out of pages from the site SiteManager stores under the "豆瓣" key: search results
 * become MsgBeans, a detail page yields its summary text, episode play links, video platform
 * links, episode count and genre, and other pages give recommendation cards and filter tags. Every
 * method reads one jsoup Document and builds fresh beans; no state is kept between calls. cleanUrl
 * is shared by the link-reading methods to unwrap redirect links before they are stored.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class DoubanParser {
    private String baseUrl() {
        return SiteManager.getInstance().getSiteUrl("豆瓣");
    }

    public List<MsgBean> parseSubjects(Document document) {
        List<MsgBean> msgBeans = new ArrayList<>();
        ArrayList<Element> results = document.getElementsByClass("result");
        for (int i = 0; i < results.size(); i++) {
            MsgBean bean = new MsgBean();
            bean.setCover(results.get(i).select("img").first().attr("src"));
            Element content = results.get(i).getElementsByClass("content").first();
            Element title = content.getElementsByClass("title").first();
            Element mark = null;
            if (title != null) {
                bean.setTitle(title.select("a").text());
                // The href is URL-decoded first so that cleanUrl can find the "=http" of a wrapped
                // address.
                String rawUrl = URLDecoder.decode(title.select("a").attr("href"));
                bean.setUrl(cleanUrl(rawUrl));
                mark = title.getElementsByClass("ic-mark").first();
                Element typeTag = title.select("span").first();
                // The TV check runs first, so a tag naming both kinds is typed 电视剧; a tag with
                // neither word leaves the type unset.
                if (typeTag != null && typeTag.text().contains("电视剧")) {
                    bean.setType("电视剧");
                } else if (typeTag != null && typeTag.text().contains("电影")) {
                    bean.setType("电影");
                }
            }
            String rating = content.getElementsByClass("rating_nums").text();
            if (!"".equals(rating)) {
                bean.setNumber(rating + "分");
            }
            String castText = content.getElementsByClass("subject-cast").text().replaceAll(" ", "");
            // Area is the space-free cast text after its first "/", with the remaining "/" turned
            // into "|": "A/B/C" becomes "B|C". With no "/", indexOf gives -1 and the whole text is
            // kept.
            String area = castText.substring(castText.indexOf("/") + 1).replaceAll("/", "|");
            // Area is stored only when the result has a rating, the same condition that sets the
            // score.
            if (!"".equals(rating)) {
                bean.setArea(area);
            }
            bean.setBrief(content.select("p").text());
            // Only results whose title block contains an ic-mark element are returned; a result
            // without a title block has mark null and is dropped too.
            if (mark != null) {
                msgBeans.add(bean);
            }
        }
        return msgBeans;
    }

    public String parseReportText(Document document) {
        // Stays an empty string when the page has no link-report element.
        String report = "";
        Element linkReport = document.getElementById("link-report");
        if (linkReport != null) {
            report = linkReport.select("span").first().text();
        }
        return report;
    }

    public List<LinkBean> parseSources(Document document) {
        MsgBean msgBean = new MsgBean();
        Element linkReport = document.getElementById("link-report");
        if (linkReport != null) {
            msgBean.setBrief(linkReport.select("span").first().text());
        }
        Element playList = document.getElementById("tv-play-source");
        List<LinkBean> linkBeans = new ArrayList<>();
        // A page without tv-play-source yields an empty list.
        ArrayList<Element> links = playList == null ? new ArrayList<>() : playList.select("a");
        for (int i = 0; i < links.size(); i++) {
            LinkBean bean = new LinkBean();
            // The episode label loses its "集", so "12集" becomes "12".
            bean.setNumber(links.get(i).text().replace("集", ""));
            bean.setUrl(cleanUrl(URLDecoder.decode(links.get(i).attr("href"))));
            linkBeans.add(bean);
        }
        // The list is returned in the reverse of page order.
        Collections.reverse(linkBeans);
        return linkBeans;
    }

    public List<MsgBean> parseRecommendations(Document document) {
        List<MsgBean> beans = new ArrayList<>();
        // Every anchor in the document becomes an entry, even one with no image, title or rate
        // element; fields that are not found stay unset.
        ArrayList<Element> collectBgs = document.select("a");
        for (int i = 0; i < collectBgs.size(); i++) {
            MsgBean bean = new MsgBean();
            Element collectImg = collectBgs.get(i).select("img").first();
            if (collectImg != null) {
                bean.setCover(collectImg.attr("src"));
            }
            Element collectTitle = collectBgs.get(i).getElementsByClass("title").first();
            if (collectTitle != null) {
                bean.setTitle(collectTitle.text());
            }
            Element collectSubtitle = collectBgs.get(i).getElementsByClass("rate").first();
            if (collectSubtitle != null) {
                bean.setSubtitle(collectSubtitle.text());
            }
            // The rate text is used twice: as the subtitle and, with "分" added, as the number.
            if (collectSubtitle != null) {
                bean.setNumber(collectSubtitle.text() + "分");
            }
            bean.setUrl(collectBgs.get(i).attr("href"));
            beans.add(bean);
        }
        return beans;
    }

    public List<PlatformBean> parseAdPlatforms(Document document) {
        List<PlatformBean> adPlatformBeans = new ArrayList<>();
        Element grayAd = document.getElementsByClass("gray_ad").first();
        if (grayAd != null) {
            ArrayList<Element> anchors = grayAd.select("a");
            for (int i = 0; i < anchors.size(); i++) {
                PlatformBean bean = new PlatformBean();
                bean.setSite(anchors.get(i).text().replace("视频", ""));
                String link = cleanUrl(URLDecoder.decode(anchors.get(i).attr("href")));
                bean.setLink(link);
                // Entries whose cleaned link is empty are left out.
                if (!"".equals(link)) {
                    adPlatformBeans.add(bean);
                }
            }
        }
        return adPlatformBeans;
    }

    /**
     * Same walk anchors parseAdPlatforms, but only site names are read and no entry is filtered out.
     */
    public List<PlatformBean> parseAdPlatformNames(Document document) {
        List<PlatformBean> adPlatformBeans = new ArrayList<>();
        Element grayAd = document.getElementsByClass("gray_ad").first();
        if (grayAd != null) {
            ArrayList<Element> anchors = grayAd.select("a");
            for (int i = 0; i < anchors.size(); i++) {
                PlatformBean bean = new PlatformBean();
                bean.setSite(anchors.get(i).text().replace("视频", ""));
                adPlatformBeans.add(bean);
            }
        }
        return adPlatformBeans;
    }

    public String parseEpisodeCount(Document document) {
        String number = "";
        Element infoDiv = document.getElementById("info");
        if (infoDiv != null) {
            String info = infoDiv.text();
            // Takes the text after the 3-character "集数:" label and before "单集片长", then removes
            // spaces: "集数: 24 单集片长: 45分钟" yields "24". Without the label the result is empty.
            if (info.contains("集数:")) {
                info = info.substring(info.indexOf("集数:") + 3);
            } else {
                info = "";
            }
            if (info.contains("单集片长")) {
                info = info.substring(0, info.indexOf("单集片长"));
            }
            number = info.replaceAll(" ", "");
        }
        return number;
    }

    public String parseGenre(Document document) {
        String genre = "";
        Element infoDiv = document.getElementById("info");
        if (infoDiv != null) {
            String info = infoDiv.text();
            String typeText;
            // The default is 综艺 when the info has no "编剧:" and empty otherwise; a "类型:" label
            // replaces that default with the text after it, cut before "制片国家".
            if (!info.contains("编剧:")) {
                typeText = "综艺";
            } else {
                typeText = "";
            }
            if (info.contains("类型:")) {
                typeText = info.substring(info.indexOf("类型:") + 3);
            }
            if (typeText.contains("制片国家")) {
                typeText = typeText.substring(0, typeText.indexOf("制片国家"));
            }
            genre = typeText.replaceAll(" ", "");
        }
        // The genre text is then collapsed: anything mentioning 动画 becomes 动漫 and talk or reality
        // shows become 综艺, so "剧情/动画" yields "动漫".
        if (genre.contains("动画")) {
            genre = "动漫";
        }
        if (genre.contains("脱口秀") || genre.contains("真人秀")) {
            genre = "综艺";
        }
        return genre;
    }

    public List<LinkBean> parseTags(Document document) {
        // Requires a tags block with at least four ul elements; the li items of the fourth one
        // become the tags.
        ArrayList<Element> linkTagsArr = document.getElementsByClass("tags")
                .first().select("ul").get(3).select("li");
        List<LinkBean> linkBeans = new ArrayList<>();
        if (linkTagsArr != null) {
            for (int i = 0; i < linkTagsArr.size(); i++) {
                LinkBean bean = new LinkBean();
                String tag = linkTagsArr.get(i).select("span").first().text();
                // The 全部年代 label is shortened to 全部, and only the first tag is marked as chosen.
                if ("全部年代".equals(tag)) {
                    tag = "全部";
                }
                bean.setNumber(tag);
                if (i == 0) {
                    bean.setChoice(true);
                }
                linkBeans.add(bean);
            }
        }
        return linkBeans;
    }

    public String buildSearchUrl(String query) {
        return baseUrl() + "/search?cat=1002&q=" + query;
    }

    /**
     * Steps run in this order: drop everything up to the "=" of the first "=http", so a redirect
     * keeps only its embedded address; turn http: into https:; cut at the first "?"; then cut at
     * the first "&". A redirect whose parameter carries an http address with its own query thus
     * ends as that address over https with no query.
     */
    private String cleanUrl(String url) {
        String cleaned = url;
        if (cleaned.contains("=http")) {
            cleaned = cleaned.substring(cleaned.indexOf("=http") + 1);
        }
        if (cleaned.startsWith("http:")) {
            cleaned = cleaned.replace("http:", "https:");
        }
        if (cleaned.contains("?")) {
            cleaned = cleaned.substring(0, cleaned.indexOf("?"));
        }
        if (cleaned.contains("&")) {
            cleaned = cleaned.substring(0, cleaned.indexOf("&"));
        }
        return cleaned;
    }
}
