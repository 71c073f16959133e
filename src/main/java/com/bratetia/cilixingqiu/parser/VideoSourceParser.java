/*
 * Builds episode links from a page of anchors and builds the onebox query URL for one platform and
 * episode. parseSources passes each anchor's text through EpisodeTitleNormalizer.normalize to get
 * an episode number, trims the href, and keeps one link per distinct non-empty number in page
 * order. buildOneboxUrl maps a platform name to one of the site codes held in the fields and runs
 * the same normalizer on the episode.
 */
package com.bratetia.cilixingqiu.parser;

import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class VideoSourceParser {
    private String qqName = "qq";
    private String sohuName = "sohu";
    private String iqiyiName = "qiyi";
    private String pptvName = "pptv";
    private String letvName = "leshi";
    private String imgoName = "imgo";
    private String youkuName = "youku";
    private String cntvName = "cntv";

    public List<LinkBean> parseSources(Document document) {
        List<LinkBean> links = new ArrayList<>();
        for (Element anchor : document.select("a")) {
            LinkBean bean = new LinkBean();
            String number = EpisodeTitleNormalizer.normalize(anchor.text());
            // Only one leading zero is dropped: "05" becomes "5", "0" stays, and "005" becomes
            // "05".
            if (number.startsWith("0") && number.length() > 1) {
                number = number.substring(1);
            }
            bean.setNumber(number);
            String url = anchor.attr("href");
            // Cuts after the first "=" anywhere in the href, which may come before the "=http"
            // that triggered the cut; no "&" trimming happens here.
            if (url.contains("=http")) {
                url = url.substring(url.indexOf("=") + 1);
            }
            if (url.startsWith("http:")) {
                url = url.replace("http:", "https:");
            }
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
            bean.setUrl(url);
            // Anchors with an empty number are skipped, and a number already in the list keeps its
            // first link, so later duplicates are ignored.
            if (!"".equals(number)) {
                int index = -1;
                for (int i = 0; i < links.size(); i++) {
                    if (links.get(i).getNumber().equals(number)) {
                        index = i;
                    }
                }
                if (index == -1) {
                    links.add(bean);
                }
            }
        }
        return links;
    }

    public String buildOneboxUrl(String query, String platform, String category, String episode) {
        // Only the 动漫 category maps to animation; every other category, including null-free
        // unknown ones, maps to tv.
        String tagId = "动漫".equals(category) ? "animation" : "tv";
        String site;
        switch (platform) {
            case "腾讯":
                site = qqName;
                break;
            case "PP":
                site = pptvName;
                break;
            case "乐视":
                site = letvName;
                break;
            case "央视网":
                site = cntvName;
                break;
            case "搜狐":
                site = sohuName;
                break;
            case "爱奇艺":
                site = iqiyiName;
                break;
            case "优酷":
                site = youkuName;
                break;
            case "芒果TV":
                site = imgoName;
                break;
            // An unrecognised platform name gives an empty site parameter.
            default:
                site = "";
                break;
        }
        // Integer.valueOf throws NumberFormatException when the normalized text is not a plain
        // integer. The number is rounded down to a multiple of ten and 1 is added: episode 23
        // sends 21, 30 sends 31, 7 sends 1.
        int normalizedEpisode = Integer.valueOf(EpisodeTitleNormalizer.normalize(episode));
        if (normalizedEpisode % 10 != 0) {
            normalizedEpisode = (normalizedEpisode / 10) * 10;
        }
        // The query text fills both the query and url parameters.
        return "https://open.onebox.so.com/dataApi?query=" + query + "&url=" + query + "&site=" + site
                + "&intent_type=video&tag_id=" + tagId + "&episode=" + (normalizedEpisode + 1)
                + "&type=entity&src=onebox&tpl=1&user_tpl=ajax%2Fm-entity%2Fvideo%2Fm-video_plot_ajax";
    }
}
