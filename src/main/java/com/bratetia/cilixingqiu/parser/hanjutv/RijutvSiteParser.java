/*
 * Turns pages from the rijutv site into beans and builds the search and list URLs. Every relative
 * path is joined to a base URL read from SiteManager on each call. parseMediaEntries and
 * parseInnerMediaEntries split a page into "mod" blocks and pass each block to parseEpisodeItems.
 * Each "m-item" gives a cover from data-original, a title cut before "/", and a type taken from
 * the URL path. parseDetail branches on the caller's type: 电影 yields a single link and other types
 * yield a list of unique episode numbers. parsePlayerSources turns onclick handlers into numbered
 * player sources on a host derived from the base URL.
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

/**
 * 日剧TV站点的解析逻辑。
 * 包含：媒体条目解析、剧集列表解析、详情解析、搜索解析、选择器解析、URL构建等。
 */
public class RijutvSiteParser {

    /**
     * Read on every call, so a changed site address is used by the next parse.
     */
    private String getBaseUrl() {
        // Use dynamic site URL from SiteManager
        return SiteManager.getInstance().getSiteUrl("rijutv");
    }

    /**
     * 获取媒体条目列表
     */
    public List<MediaEntry> parseMediaEntries(Element doc) {
        List<MediaEntry> list = new ArrayList<MediaEntry>();
        // Each "mod" block must contain a "mod-head-name" element, whose text becomes the entry
        // type.
        ArrayList<Element> modList = doc.getElementsByClass("mod");
        if (modList == null) {
            return null;
        }
        for (int i = 0; i < modList.size(); i++) {
            MediaEntry info = new MediaEntry();
            info.setType(modList.get(i).getElementsByClass("mod-head-name").first().text());
            info.setMsg(new ArrayList<MsgBean>(parseEpisodeItems(modList.get(i))));
            list.add(info);
        }
        return list;
    }

    /**
     * 获取内部媒体条目列表（跳过第一个和最后两个模块）
     */
    public List<MediaEntry> parseInnerMediaEntries(Element doc) {
        List<MediaEntry> list = new ArrayList<MediaEntry>();
        ArrayList<Element> modList = doc.getElementsByClass("mod");
        if (modList == null) {
            return null;
        }
        for (int i = 0; i < modList.size(); i++) {
            // Skips the first block and the last two. With 5 blocks only indices 1 to 3 are kept;
            // with 3 or fewer blocks the result is empty.
            if(i==0||i+1==modList.size()||i+2==modList.size()){
                continue;
            }
            MediaEntry info = new MediaEntry();
            info.setType(modList.get(i).getElementsByClass("mod-head-name").first().text());
            info.setMsg(new ArrayList<MsgBean>(parseEpisodeItems(modList.get(i))));
            list.add(info);
        }
        return list;
    }

    /**
     * 获取媒体条目列表
     */
    public List<MsgBean> parseMediaItems(Document doc) {
        List<MsgBean> lists = new ArrayList<MsgBean>();
        ArrayList<Element> mItems = doc.getElementsByClass("m-item");
        if (mItems == null) {
            return null;
        }
        for (int i = 0; i < mItems.size(); i++) {
            Element mItem = mItems.get(i);
            MsgBean info = new MsgBean();
            // The cover comes from the first div's data-original attribute. A value without "http"
            // is treated as relative and gets the base URL prefixed.
            String imgUrl=mItem.select("div").get(0).attr("data-original");
            if(!imgUrl.contains("http")){
                imgUrl=getBaseUrl()+imgUrl;
            }
            info.setCover(imgUrl);
            // The title comes from the second link, so each item needs at least two. Spaces are
            // removed first and the text is cut before the first "/", so "名A / Name B" becomes
            // "名A".
            String name=mItem.select("a").get(1).text().replaceAll(" ", "");
            if(name.contains("/")){
                name=name.substring(0, name.indexOf("/"));
            }
            info.setTitle(name);
            info.setUrl(getBaseUrl()
                    + mItem.select("a").get(0).attr("href"));
            // The type is inferred from the URL. The dianying and dongman checks run after riju,
            // so a URL containing both riju and dianying ends as 电影. If nothing matches, the type
            // is left unset.
            if(info.getUrl().contains("riju")){
                info.setType("日剧");
            }
            if(info.getUrl().contains("dianying")){
                info.setType("电影" );
            } else if(info.getUrl().contains("dongman")){
                info.setType("动漫");
            }
            lists.add(info);
        }
        return lists;
    }

    /**
     * 获取剧集列表
     */
    public List<MsgBean> parseEpisodeItems(Element doc) {
        // Uses the same per-item steps as parseMediaItems but accepts any Element, so a single
        // "mod" block can be parsed.
        List<MsgBean> lists = new ArrayList<MsgBean>();
        ArrayList<Element> mItems = doc.getElementsByClass("m-item");
        if (mItems == null) {
            return null;
        }
        for (int i = 0; i < mItems.size(); i++) {
            Element mItem = mItems.get(i);
            MsgBean info = new MsgBean();
            String imgUrl=mItem.select("div").get(0).attr("data-original");
            if(!imgUrl.contains("http")){
                imgUrl=getBaseUrl()+imgUrl;
            }
            info.setCover(imgUrl);
            String name=mItem.select("a").get(1).text().replaceAll(" ", "");
            if(name.contains("/")){
                name=name.substring(0, name.indexOf("/"));
            }
            info.setTitle(name);
            info.setUrl(getBaseUrl()
                    + mItem.select("a").get(0).attr("href"));
            if(info.getUrl().contains("riju")){
                info.setType("日剧");
            }
            if(info.getUrl().contains("dianying")){
                info.setType("电影" );
            } else if(info.getUrl().contains("dongman")){
                info.setType("动漫");
            }
            lists.add(info);
        }
        return lists;
    }

    /**
     * 获取影片详情
     */
    public MsgBean parseDetail(String type,Document doc) {
        MsgBean msgBean = new MsgBean();
        List<LinkBean> linksUrlList = new ArrayList<LinkBean>();
        // The fields are read by position from the first "desc" block, so at least four li are
        // required: li 0 holds the 年代 value, li 2 the actors and li 3 the update status.
        Element desc = doc.getElementsByClass("desc").get(0);
        ArrayList<Element> liList = desc.select("li");
        String area = liList.get(0).text().replace("年代：", "");
        // Commas between actor names become "|".
        String actor = liList.get(2).text().replace("主演：", "").replaceAll(",", "|");
        String updateText = liList.get(3).text();
        // A status without 更新 marks the item finished (1). The subtitle drops "更新至", so "更新至12集"
        // becomes "12集".
        if (!updateText.contains("更新")) {
            msgBean.setFinish(1);//设置状态为完结
        }
        msgBean.setSubtitle(updateText.replaceAll("更新至", ""));

        msgBean.setActor(actor);
        // A value of "0" gives just "日本"; otherwise the value is appended, for example "日本|2019".
        msgBean.setArea("0".equals(area) ? "日本" : "日本" +"|"+ area);
        // The brief is the data-content attribute of the first p, not the p's text.
        msgBean.setBrief(doc.getElementsByClass("albumDetailIntroTxt").first().select("p").first().attr("data-content"));
        PlatformBean platformBean = new PlatformBean();
        platformBean.setSite("rijutv");
        // For 电影, only the first link of the first "albumDetailMedia" is used. The early returns
        // leave no platform. A "暂无资源" link still adds a platform, but without a link.
        if ("电影".equals(type)) {
            Elements ulList = doc.getElementsByClass("albumDetailMedia");
            if(ulList.first()==null){
              return msgBean;
            }
            if(ulList.first().select("a").first()==null){
                return msgBean;
            }
            if(!ulList.first().select("a").first().text().equals("暂无资源")){
                platformBean.setLink(getBaseUrl()+ulList.first().select("a").first().attr("href"));
            }
            msgBean.setPlatform(new ArrayList<PlatformBean>());
        } else {
            // With no "albumSelect" block, the result returns with no platform list.
            ArrayList<Element> albumSelects = doc.getElementsByClass("albumSelect");
            if (albumSelects == null) {
                return msgBean;
            }
            if (albumSelects.size() == 0) {
                return msgBean;
            }
            Element albumSelect = albumSelects.get(0);
            ArrayList<Element> episodeLinks = albumSelect.select("a");
            if (episodeLinks == null) {
                return msgBean;
            }
            for (Element episodeLink : episodeLinks) {
                LinkBean linkBean = new LinkBean();

                String episode = episodeLink.text();
                // Strips one leading zero, as in the meijutt parser: "01" becomes "1" and "0"
                // stays. No other title normalisation is applied.
                if (episode.startsWith("0") && episode.length() > 1) {
                    episode = episode.substring(1);
                }
                linkBean.setNumber(episode);
                linkBean.setUrl(getBaseUrl() + episodeLink.attr("href"));
                // Empty episode text is skipped. The first link for each number is kept and later
                // duplicates are dropped.
                if (!"".equals(episode)) {
                    int findIndex = -1;
                    for (int n = 0; n < linksUrlList.size(); n++) {
                        if (linksUrlList.get(n).getNumber().equals(episode)) {
                            findIndex = n;
                        }
                    }
                    if (findIndex == -1) {
                        linksUrlList.add(linkBean);
                    }
                }
            }
            platformBean.setLinks(new ArrayList<LinkBean>(linksUrlList));
            msgBean.setPlatform(new ArrayList<PlatformBean>());
        }
        // Both branches that reach this line have already created the platform list.
        msgBean.getPlatform().add(platformBean);
        return msgBean;
    }

    /**
     * 搜索影片
     */
    public List<MsgBean> parseSearchResults(Document doc) {
        List<MsgBean> lists = new ArrayList<MsgBean>();
        // Each "searchItem" fills only the fields it has: li 0 becomes number, li 1 subtitle and
        // li 2 brief. An item is added only if it has a link, so items without one are dropped
        // even when other fields were set.
        ArrayList<Element> searchItems = doc.getElementsByClass("searchItem");
        if (searchItems == null) {
            return null;
        }
        for (int i = 0; i < searchItems.size(); i++) {
            Element searchItem = searchItems.get(i);
            MsgBean info = new MsgBean();
            if(searchItem.select("img").size()>0){
                String imgUrl=searchItem.select("img").get(0).attr("data-original");
                if(!imgUrl.contains("http")){
                    imgUrl=getBaseUrl()+imgUrl;
                }
                info.setCover(imgUrl);
            }
            if(searchItem.getElementsByClass("title").size()>0){
                // text() joins all "title" elements in the item. Spaces are removed and the text
                // is cut before "/", as in parseEpisodeItems.
                String name=searchItem.getElementsByClass("title").text().replaceAll(" ", "");
                if(name.contains("/")){
                    name=name.substring(0, name.indexOf("/"));
                }
                info.setTitle(name);
            }
            if(searchItem.select("li").size()>0){
                info.setNumber(searchItem.select("li").get(0).text());
            }
            if(searchItem.select("li").size()>1){
                info.setSubtitle(searchItem.select("li").get(1).text());
            }
            if(searchItem.select("li").size()>2){
                info.setBrief(searchItem.select("li").get(2).text());
            }
            if(searchItem.select("a").size()>0){
                info.setUrl(getBaseUrl()
                        + searchItem.select("a").get(0).attr("href"));
                if(info.getUrl().contains("riju")){
                    info.setType("日剧");
                }
                if(info.getUrl().contains("dianying")){
                    info.setType("电影" );
                } else if(info.getUrl().contains("dongman")){
                    info.setType("动漫");
                }
                lists.add(info);
            }
        }
        return lists;
    }

    /**
     * 获取日剧TV确定播放线路
     */
    public List<ChoiceBean> parsePlayerSources(Document doc) {
        // A null doc gives an empty list. Only the first bean actually added is marked chosen: a
        // skipped li leaves the list empty, so the next li still gets the flag.
        List<ChoiceBean> choiceBeanList = new ArrayList<ChoiceBean>();
        if (doc != null) {
            ArrayList<Element> lineItems = doc.select("li");
            for (int i = 0; i < lineItems.size(); i++) {
                ChoiceBean choiceBean = new ChoiceBean();
                if (choiceBeanList.isEmpty()) {
                    choiceBean.setChoice(true);
                }
                // Example: onclick "_switchSource('abc')" leaves "abc')", cut at the first quote
                // to "abc"; an item with no quote after the prefix is no play line.
                String sourcePath=  lineItems.get(i).attr("onclick").replace("_switchSource('", "");
                if (sourcePath.indexOf("'") < 0) continue;
                choiceBean.setSource(getBaseUrl().replace("https://m","https://jiexi")+"/index.php?path="+sourcePath.substring(0,sourcePath.indexOf("'")));
                // Titles count only the added sources, so they run "1", "2", and so on without
                // gaps for skipped items.
                choiceBean.setTitle(""+(choiceBeanList.size()+1));
                choiceBeanList.add(choiceBean);
            }
        }
        return choiceBeanList;
    }

    /**
     * 获取年份选择器
     */
    public List<ChoiceBean> parseYearChoices(Document doc) {
        // Entries after "全部" are kept. "全部" is marked chosen but is never added, so no returned
        // entry is chosen. For example, [热门, 全部, 2024, 2023] gives [2024, 2023]. With no "全部", the
        // result is empty.
        ArrayList<Element> slides = doc.getElementsByClass("swiper-slide");
        List<ChoiceBean> choices = new ArrayList<ChoiceBean>();
        int position = -1;
        if (slides != null) {
            for (int i = 0; i < slides.size(); i++) {
                ChoiceBean choice = new ChoiceBean();
                // Each swiper-slide must contain a link.
                String  title= slides.get(i).select("a").first().text();
                choice.setTitle(title);
                if ("全部".equals(title)) {
                    choice.setChoice(true);
                    position = i;
                }
                if (position != -1) {
                    if (!"全部".equals(title)) {//不要全部了
                        choices.add(choice);
                    }
                }
            }
        }
        return choices;
    }

    /**
     * 构造搜索URL
     */
    public String buildSearchUrl(int page, String keyword) {
        // The keyword is appended as given, so the caller supplies any encoding it needs. Page 1
        // omits the page parameter.
        if(page==1){
            return getBaseUrl() +  "/index.php?c=so&module=video&keyword="+keyword;
        }
        return getBaseUrl() + "/index.php?c=so&module=video&keyword="+keyword+"&page="+page;
    }

    /**
     * 构造列表URL
     */
    public String buildListUrl(String category, int pageIndex, String year) {
        // "全部" becomes empty and "更早" becomes "2003". For example, 日剧, page 3, year "2020" gives
        // base + "/v_all/list-catid-7-year-2020-page-3.html". A null category fails at the switch,
        // and an unknown category returns "".
        String yearParam = year;
        if ("全部".equals(yearParam)) {
            yearParam = "";
        }
        if ("更早".equals(yearParam)) {
            yearParam = "2003";
        }
        switch (category) {
            case "首页":
                return getBaseUrl() ;
            case "日剧":
                // "热门" returns the category landing page and ignores pageIndex.
                if("热门".equals(yearParam)){
                    return getBaseUrl()  + "/riju/";
                }
                // With no year, page 1 uses the short list-catid-7.html form and later pages add
                // "-page-N". 动漫 and 电影 follow the same pattern with catid 12 and 13.
                if ("".equals(yearParam)) {
                    if (pageIndex == 1) {
                        return getBaseUrl() + "/v_all/list-catid-7.html";
                    }
                    return getBaseUrl()  + "/v_all/list-catid-7-page-"+pageIndex+".html";
                }
                return getBaseUrl() + "/v_all/list-catid-7-year-"+yearParam+"-page-"+pageIndex+".html";
            case "动漫":
                if("热门".equals(yearParam)){
                    return getBaseUrl()  + "/dongman/";
                }
                if ("".equals(yearParam)) {
                    if (pageIndex == 1) {
                        return getBaseUrl() + "/v_all/list-catid-12.html";
                    }
                    return getBaseUrl()  + "/v_all/list-catid-12-page-"+pageIndex+".html";
                }
                return getBaseUrl() + "/v_all/list-catid-12-year-"+yearParam+"-page-"+pageIndex+".html";
            case "电影":
                if("热门".equals(yearParam)){
                    return getBaseUrl()  + "/dianying/";
                }
                if ("".equals(yearParam)) {
                    if (pageIndex == 1) {
                        return getBaseUrl() + "/v_all/list-catid-13.html";
                    }
                    return getBaseUrl()  + "/v_all/list-catid-13-page-"+pageIndex+".html";
                }
                return getBaseUrl() + "/v_all/list-catid-13-year-"+yearParam+"-page-"+pageIndex+".html";
        }
        return "";
    }
}
