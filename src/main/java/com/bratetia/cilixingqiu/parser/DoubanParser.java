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
import org.jsoup.nodes.j;

public class DoubanParser {
    private String baseUrl() {
        return SiteManager.getInstance().getSiteUrl("豆瓣");
    }

    public List<MsgBean> parseSubjects(Document document) {
        List<MsgBean> msgBeans = new ArrayList<>();
        ArrayList<Element> results = document.g0("result");
        for (int i = 0; i < results.size(); i++) {
            MsgBean bean = new MsgBean();
            bean.setCover(results.get(i).v0("img").c().c("src"));
            Element content = results.get(i).g0("content").c();
            Element title = content.g0("title").c();
            Element mark = null;
            if (title != null) {
                bean.setTitle(title.v0("a").h());
                String rawUrl = URLDecoder.decode(title.v0("a").a("href"));
                bean.setUrl(cleanUrl(rawUrl));
                mark = title.g0("ic-mark").c();
                Element typeTag = title.v0("span").c();
                if (typeTag != null && typeTag.z0().contains("电视剧")) {
                    bean.setType("电视剧");
                } else if (typeTag != null && typeTag.z0().contains("电影")) {
                    bean.setType("电影");
                }
            }
            String rating = content.g0("rating_nums").h();
            // The rating is appended only when present. The area below is also gated on the
            // rating, not on the cast text.
            if (!"".equals(rating)) {
                bean.setNumber(rating + "分");
            }
            String castText = content.g0("subject-cast").h().replaceAll(" ", "");
            // Drops everything up to the first "/" and joins the rest with "|", e.g. "a/b/c"
            // becomes "b|c". With no "/", indexOf gives -1, so the whole string is kept.
            String area = castText.substring(castText.indexOf("/") + 1).replaceAll("/", "|");
            if (!"".equals(rating)) {
                bean.setArea(area);
            }
            bean.setBrief(content.v0("p").h());
            // Only results whose title holds an ic-mark element are kept. Results with no title
            // are never added.
            if (mark != null) {
                msgBeans.add(bean);
            }
        }
        return msgBeans;
    }

    /**
     * Returns "" when there is no link-report element.
     */
    public String parseReportText(Document document) {
        String report = "";
        Element linkReport = document.f0("link-report");
        if (linkReport != null) {
            report = linkReport.v0("span").c().z0();
        }
        return report;
    }

    public List<LinkBean> parseSources(Document document) {
        MsgBean msgBean = new MsgBean();
        Element linkReport = document.f0("link-report");
        if (linkReport != null) {
            msgBean.setBrief(linkReport.v0("span").c().z0());
        }
        Element playList = document.f0("tv-play-source");
        List<LinkBean> linkBeans = new ArrayList<>();
        ArrayList<Element> links = playList.v0("a");
        for (int i = 0; i < links.size(); i++) {
            LinkBean bean = new LinkBean();
            bean.setNumber(links.get(i).z0().replace("集", ""));
            bean.setUrl(cleanUrl(URLDecoder.decode(links.get(i).c("href"))));
            linkBeans.add(bean);
        }
        // The list is returned in the reverse of page order.
        Collections.reverse(linkBeans);
        return linkBeans;
    }

    public List<MsgBean> parseRecommendations(Document document) {
        List<MsgBean> beans = new ArrayList<>();
        ArrayList<Element> collectBgs = document.v0("a");
        for (int i = 0; i < collectBgs.size(); i++) {
            MsgBean bean = new MsgBean();
            j collectImg = collectBgs.get(i).v0("img").c();
            if (collectImg != null) {
                bean.setCover(collectImg.c("src"));
            }
            Element collectTitle = collectBgs.get(i).g0("title").c();
            if (collectTitle != null) {
                bean.setTitle(collectTitle.z0());
            }
            Element collectSubtitle = collectBgs.get(i).g0("rate").c();
            if (collectSubtitle != null) {
                bean.setSubtitle(collectSubtitle.z0());
            }
            // The rate text is used twice: as the subtitle, and with "分" appended as the number.
            if (collectSubtitle != null) {
                bean.setNumber(collectSubtitle.z0() + "分");
            }
            bean.setUrl(collectBgs.get(i).c("href"));
            beans.add(bean);
        }
        return beans;
    }

    public List<PlatformBean> parseAdPlatforms(Document document) {
        List<PlatformBean> adPlatformBeans = new ArrayList<>();
        Element grayAd = document.g0("gray_ad").c();
        if (grayAd != null) {
            ArrayList<Element> as = grayAd.v0("a");
            for (int i = 0; i < as.size(); i++) {
                PlatformBean bean = new PlatformBean();
                bean.setSite(as.get(i).z0().replace("视频", ""));
                String link = cleanUrl(URLDecoder.decode(as.get(i).c("href")));
                bean.setLink(link);
                // Entries whose link cleans to an empty string are dropped.
                if (!"".equals(link)) {
                    adPlatformBeans.add(bean);
                }
            }
        }
        return adPlatformBeans;
    }

    /**
     * Same walk as parseAdPlatforms, but only site names are read and no entry is filtered out.
     */
    public List<PlatformBean> parseAdPlatformNames(Document document) {
        List<PlatformBean> adPlatformBeans = new ArrayList<>();
        Element grayAd = document.g0("gray_ad").c();
        if (grayAd != null) {
            ArrayList<Element> as = grayAd.v0("a");
            for (int i = 0; i < as.size(); i++) {
                PlatformBean bean = new PlatformBean();
                bean.setSite(as.get(i).z0().replace("视频", ""));
                adPlatformBeans.add(bean);
            }
        }
        return adPlatformBeans;
    }

    public String parseEpisodeCount(Document document) {
        String number = "";
        Element infoDiv = document.f0("info");
        if (infoDiv != null) {
            String info = infoDiv.z0();
            if (info.contains("集数:")) {
                // The +3 skips the three-character label "集数:". The text is then cut at "单集片长" and
                // spaces are removed, e.g. "集数: 24 单集片长: 45" gives "24". Without the label the
                // result is "".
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
        Element infoDiv = document.f0("info");
        if (infoDiv != null) {
            String info = infoDiv.z0();
            String typeText;
            // With no "编剧:" in the info the default is 综艺. A "类型:" label, when present, replaces
            // that default.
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
        // The mappings run in order, so text that contains both 动画 and 真人秀 ends up as 综艺.
        if (genre.contains("动画")) {
            genre = "动漫";
        }
        if (genre.contains("脱口秀") || genre.contains("真人秀")) {
            genre = "综艺";
        }
        return genre;
    }

    public List<LinkBean> parseTags(Document document) {
        // Reads the fourth ul (index 3). A page with fewer than four throws before the null check
        // is reached.
        ArrayList<Element> linkTagsArr = document.g0("tags")
                .c().v0("ul").get(3).v0("li");
        List<LinkBean> linkBeans = new ArrayList<>();
        if (linkTagsArr != null) {
            for (int i = 0; i < linkTagsArr.size(); i++) {
                LinkBean bean = new LinkBean();
                String tag = linkTagsArr.get(i).v0("span").c().z0();
                // "全部年代" is shown as "全部". The first tag is the preselected choice.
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
        // The query is appended as given, so the caller must URL-encode it.
        return baseUrl() + "/search?cat=1002&q=" + query;
    }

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
