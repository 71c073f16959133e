/*
 * Feeds each site parser a minimal Jsoup document built from inline HTML and checks the fields it
 * extracts, so the expected values show how raw markup turns into titles, times, hashes, episode
 * numbers and absolute URLs. Most tests call one parser class directly, while the BTSOW list and
 * the 电影天堂 detail go through `ParserDispatcher` by site name. Two helpers keep the tests short:
 * `page` parses a string, and `numbers` reduces episode links to their numbers so that both the
 * values and their order can be compared in one assertion.
 */
package com.bratetia.cilixingqiu.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bratetia.cilixingqiu.parser.dispatch.ParserDispatcher;
import com.bratetia.cilixingqiu.parser.hanjutv.HanjutvParser;
import com.bratetia.cilixingqiu.parser.hanjutv.MeijuttSiteParser;
import com.bratetia.cilixingqiu.parser.hanjutv.PageParser;
import com.bratetia.cilixingqiu.parser.hanjutv.RijutvSiteParser;
import com.bratetia.cilixingqiu.spider.entry.Banner.LinkBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.PlatformBean;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.bratetia.cilixingqiu.suggest.SuggestParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each parser on a small page in its site's shape; site bases are SiteManager's defaults. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    private static Document page(String html) {
        // Jsoup wraps a fragment, or even plain script text, in html and body, so every parser
        // receives a whole document.
        return Jsoup.parse(html);
    }

    private static List<String> numbers(List<LinkBean> links) {
        List<String> out = new ArrayList<>();
        // Keeps the links' order, so the assertions also check ordering.
        for (LinkBean link : links) out.add(link.getNumber());
        return out;
    }

    @Test
    public void btsow() {
        // The dispatcher is chosen by the name "BTSOW", with page 1; the header row carries no
        // link and yields nothing, so only one entry comes back.
        List<ListBean> list = ParserDispatcher.getInstance().parseList(page("<div class='data-list'>"
                + "<div class='row'>Name</div><div class='row'><a href='/magnet/detail/hash/abc123' title='Movie 1080p'>Movie</a>"
                + "<div class='size'>1.2GB</div><div class='date'>2020-01-02</div></div></div>"), "BTSOW", 1);
        assertEquals(1, list.size());
        assertEquals("Movie 1080p", list.get(0).getTitle());
        // Size and date are given fixed prefixes.
        assertEquals("大小：1.2GB", list.get(0).getSubtitle());
        assertEquals("收录时间：2020-01-02", list.get(0).getTime());
        // The hash is upper-cased, while the magnet URL keeps the href's lower-case hash.
        assertEquals("ABC123", list.get(0).getHash());
        assertEquals("magnet:?xt=urn:btih:abc123", list.get(0).getMagnetUrl());
    }

    @Test
    public void dianying() {
        DianyingParser parser = new DianyingParser();
        // The first row and the index link are skipped; from "2019年剧情《长安》BD中字" the title is the
        // text inside 《》, and the subtitle joins the text between year and title with the text
        // after the title, using "/".
        ListBean latest = parser.parseLatest(page("<div class='co_content8'><table><tr><td>head</td></tr>"
                + "<tr><td><a href='/html/gndy/dyzz/index.html'>·[最新电影下载]</a><a href='/html/gndy/dyzz/1.html'>2019年剧情《长安》BD中字</a></td>"
                + "<td>2019-09-01</td></tr></table></div>")).get(0);
        assertEquals("长安", latest.getTitle());
        assertEquals("剧情/BD中字", latest.getSubtitle());
        assertEquals("收录时间：2019-09-01", latest.getTime());
        // The relative href is made absolute on dytt8.net.
        assertEquals("https://dytt8.net/html/gndy/dyzz/1.html", latest.getUrl());

        ListBean featured = parser.parseFeatured(page("<table class='tbspan'><tr><td><a href='/html/gndy/dyzz/2.html'>2020年动作《破风》HD国语</a></td></tr>"
                + "<tr><td><font>日期：2020-05-06 08:00:00 点击：0</font></td></tr></table>")).get(0);
        assertEquals("破风", featured.getTitle());
        assertEquals("收录时间：2020-05-06", featured.getTime());
        assertEquals("https://dytt8.net/html/gndy/dyzz/2.html", featured.getUrl());

        // The first link is ignored; the magnet link gives an upper-case hash and a fully
        // lower-cased URL.
        ListBean detail = ParserDispatcher.getInstance().parseDetail(page("<a href='/x'>x</a><a href='magnet:?xt=urn:btih:ABCDEF&dn=file'>下载</a>"), "电影天堂");
        assertEquals("ABCDEF", detail.getHash());
        assertEquals("magnet:?xt=urn:btih:abcdef&dn=file", detail.getMagnetUrl());
    }

    @Test
    public void tdwon() {
        // The first table, and the header row of the second, yield no entries; the hash is the
        // first path segment upper-cased, and "5 minutes ago" becomes "5分钟前".
        List<ListBean> list = new TdwonParser().parseList(page("<table><tbody><tr><td>ad</td></tr></tbody></table>"
                + "<table><tbody><tr><th>Name</th></tr><tr><td><a href='/abc123/Movie-1080p'>Movie 1080p</a></td>"
                + "<td>5 minutes ago</td><td>1.2 GB</td><td>10</td></tr></tbody></table>"));
        assertEquals(1, list.size());
        assertEquals("Movie 1080p", list.get(0).getTitle());
        assertEquals("收录时间：5分钟前", list.get(0).getTime());
        assertEquals("大小：1.2 GB", list.get(0).getSubtitle());
        assertEquals("ABC123", list.get(0).getHash());
    }

    @Test
    public void torrentz() {
        // "3 days" becomes "3 天前", with a space; rate and peer come from the fourth and fifth
        // spans, and the magnet URL keeps the href's case.
        List<ListBean> list = new TorrentzParser().parseList(page("<div class='results'><dl><dt><a href='/0123abcd'>Movie 1080p</a></dt>"
                + "<dd><span>v</span><span>3 days</span><span>1 GB</span><span>12</span><span>34</span></dd></dl></div>"));
        assertEquals("Movie 1080p", list.get(0).getTitle());
        assertEquals("收录时间：3 天前", list.get(0).getTime());
        assertEquals("大小：1 GB", list.get(0).getSubtitle());
        assertEquals("12", list.get(0).getRate());
        assertEquals("34", list.get(0).getPeer());
        assertEquals("magnet:?xt=urn:btih:0123abcd", list.get(0).getMagnetUrl());
    }

    @Test
    public void douban() {
        DoubanParser parser = new DoubanParser();
        // Only the first result comes back; the second has no h3, no ic-mark and no rating.
        List<MsgBean> subjects = parser.parseSubjects(page("<div class='result'><img src='https://img/p1.jpg'><div class='content'>"
                + "<div class='title'><h3><span>[电视剧]</span><a href='https://www.douban.com/link2/?url=https%3A%2F%2Fmovie.douban.com%2Fsubject%2F1%2F&query=x'>长安</a>"
                + "<span class='ic-mark'>可播放</span></h3><span class='rating_nums'>8.5</span><span class='subject-cast'>原名:长安 / 导演A / 2019</span></div>"
                + "<p>简介</p></div></div>"
                + "<div class='result'><img src='p2.jpg'><div class='content'><div class='title'><a href='/2'>不可播放</a></div><p></p></div></div>"));
        assertEquals(1, subjects.size());
        MsgBean subject = subjects.get(0);
        assertEquals("长安", subject.getTitle());
        assertEquals("电视剧", subject.getType());
        // The real URL is decoded from link2's url parameter, and the query parameter is dropped.
        assertEquals("https://movie.douban.com/subject/1/", subject.getUrl());
        assertEquals("https://img/p1.jpg", subject.getCover());
        assertEquals("8.5分", subject.getNumber());
        // The rating gets "分"; the area drops the "原名:" part of subject-cast and joins the rest
        // with "|".
        assertEquals("导演A|2019", subject.getArea());
        assertEquals("简介", subject.getBrief());

        Document detail = page("<div id='link-report'><span>剧情</span></div>"
                + "<div id='info'>导演: A 编剧: B 类型: 剧情 / 动画 制片国家: 中国 集数: 24 单集片长: 45</div>"
                + "<div class='gray_ad'><a href='/link2/?url=http%3A%2F%2Fv.qq.com%2Fx%2F1.html%3Fptag%3D1'>腾讯视频</a></div>"
                + "<div id='tv-play-source'><a href='/link2/?url=https%3A%2F%2Fv.qq.com%2Fx%2F1.html'>1集</a><a href='/link2/?url=https%3A%2F%2Fv.qq.com%2Fx%2F2.html'>2集</a></div>");
        assertEquals("剧情", parser.parseReportText(detail));
        // A genre list that includes 动画 maps to "动漫".
        assertEquals("动漫", parser.parseGenre(detail));
        assertEquals("24", parser.parseEpisodeCount(detail));
        PlatformBean platform = parser.parseAdPlatforms(detail).get(0);
        // The platform name loses its "视频" suffix, and the decoded link drops its query and moves
        // from http to https.
        assertEquals("腾讯", platform.getSite());
        assertEquals("https://v.qq.com/x/1.html", platform.getLink());
        List<LinkBean> sources = parser.parseSources(detail);
        // Episodes come out newest first, and "1集" becomes "1".
        assertEquals(Arrays.asList("2", "1"), numbers(sources));
        assertEquals("https://v.qq.com/x/2.html", sources.get(0).getUrl());

        Document list = page("<div class='tags'><ul></ul><ul></ul><ul></ul><ul><li><span>全部年代</span></li><li><span>2019</span></li></ul></div>"
                + "<div class='list-wp'><a href='https://movie.douban.com/subject/3/'><img src='c.jpg'><span class='title'>霸王别姬</span><span class='rate'>9.6</span></a></div>");
        // Tags are read from the fourth ul, and "全部年代" shortens to "全部".
        assertEquals(Arrays.asList("全部", "2019"), numbers(parser.parseTags(list)));
        // Recommendations are parsed from the list-wp block, parsed again as a page of its own.
        MsgBean item = parser.parseRecommendations(page(list.getElementsByClass("list-wp").first().html())).get(0);
        assertEquals("霸王别姬", item.getTitle());
        assertEquals("9.6分", item.getNumber());
        assertEquals("https://movie.douban.com/subject/3/", item.getUrl());
    }

    @Test
    public void videoSourceAndEpisodeTitles() {
        VideoSourceParser parser = new VideoSourceParser();
        List<LinkBean> links = parser.parseSources(page("<a href='http://www.iqiyi.com/v_1.html?src=x'>第01集</a>"
                + "<a href='https://so.com/link?url=http://v.qq.com/x/2.html'>2</a><a href='#'>更多</a><a href='/again'>01</a>"));
        // Only two links survive: the "更多" anchor and the relative "/again" one yield nothing, and
        // "第01集" becomes "1".
        assertEquals(Arrays.asList("1", "2"), numbers(links));
        // The iqiyi URL loses its query and moves to https; the so.com redirect is unwrapped from
        // its url parameter.
        assertEquals("https://www.iqiyi.com/v_1.html", links.get(0).getUrl());
        assertEquals("https://v.qq.com/x/2.html", links.get(1).getUrl());
        // The episode number keeps its leading zero, and text with no number gives an empty
        // string.
        assertEquals("05", EpisodeTitleNormalizer.normalize("更新至05集"));
        assertEquals("", EpisodeTitleNormalizer.normalize("预告片"));
        // "腾讯" maps to site qq and 电视剧 to tag_id tv; "第23集" produces episode=21, not 23.
        assertEquals("https://open.onebox.so.com/dataApi?query=长安&url=长安&site=qq&intent_type=video&tag_id=tv&episode=21"
                + "&type=entity&src=onebox&tpl=1&user_tpl=ajax%2Fm-entity%2Fvideo%2Fm-video_plot_ajax",
                parser.buildOneboxUrl("长安", "腾讯", "电视剧", "第23集"));
    }

    @Test
    public void baiduSuggestions() {
        // The suggestions come from the s array of the JSONP text, in order.
        assertEquals(Arrays.asList("长安十二时辰", "长安三万里"), new SuggestParser().parseSuggestions(
                page("window.baidu.sug({q:\"长安\",p:false,s:[\"长安十二时辰\",\"长安三万里\"]});")));
    }

    @Test
    public void hanjutv() {
        HanjutvParser parser = new HanjutvParser();
        MsgBean item = parser.parseItems(page("<ul><li class='m-item'><div data-original='/img/1.jpg'></div>"
                + "<a href='/hanju/1.html'>图</a><a href='/hanju/1.html'>请回答 1988/别名</a></li></ul>")).get(0);
        // The title is cut at "/" with spaces removed; the cover and URL resolve against
        // m.hanjutv.com.
        assertEquals("请回答1988", item.getTitle());
        assertEquals("https://m.hanjutv.com/img/1.jpg", item.getCover());
        assertEquals("https://m.hanjutv.com/hanju/1.html", item.getUrl());
        assertEquals("韩剧", item.getType());

        MsgBean detail = parser.parseDetail("韩剧", page("<div class='desc'><ul><li>年代：2015</li><li>类型：剧情</li><li>主演：甲,乙</li><li>更新至16集</li></ul></div>"
                + "<div class='albumDetailIntroTxt'><p data-content='简介'></p></div>"
                + "<div class='albumSelect'><a href='/play/1-1.html'>01</a><a href='/play/1-2.html'>02</a><a href='/x'>02</a></div>"));
        // The area is "韩国" plus the year; actors are re-joined with "|"; "更新至16集" gives subtitle
        // "16集" and finish 0.
        assertEquals("韩国|2015", detail.getArea());
        assertEquals("甲|乙", detail.getActor());
        assertEquals("16集", detail.getSubtitle());
        assertEquals(0, detail.getFinish());
        assertEquals("简介", detail.getBrief());
        assertEquals("hanjutv", detail.getPlatform().get(0).getSite());
        // Episode numbers lose the leading zero, and the third link, a repeated "02", is not
        // added.
        assertEquals(Arrays.asList("1", "2"), numbers(detail.getPlatform().get(0).getLinks()));

        MsgBean found = parser.parseSearchResults(page("<div class='searchItem'><img data-original='http://img/2.jpg'><div class='title'>信号</div>"
                + "<ul><li>主演</li><li>2016</li><li>简介</li></ul><a href='/hanju/2.html'>看</a></div>")).get(0);
        assertEquals("信号", found.getTitle());
        assertEquals("2016", found.getSubtitle());
        assertEquals("https://m.hanjutv.com/hanju/2.html", found.getUrl());

        List<ChoiceBean> years = parser.parseSwiperChoices(page("<div class='swiper-slide'><a>热门</a></div>"
                + "<div class='swiper-slide'><a>全部</a></div><div class='swiper-slide'><a>2019</a></div>"));
        // "热门" and "全部" are left out, so only the year remains.
        assertEquals(1, years.size());
        assertEquals("2019", years.get(0).getTitle());
    }

    @Test
    public void meijutt() {
        MeijuttSiteParser parser = new MeijuttSiteParser();
        MsgBean book = parser.parseBookItems(page("<ul><li class='book-li'><a href='/content/meiju1.html'><img src='http://img/1.jpg'></a>"
                + "<h4>权力的游戏</h4><em>9.5</em><font>完结</font><div class='book-desc'>状态：完结 主演：甲 别名：冰与火之歌</div></li></ul>")).get(0);
        assertEquals("权力的游戏", book.getTitle());
        assertEquals("http://img/1.jpg", book.getCover());
        // The rating becomes "评分：9.5分", the number comes from font, and the brief is only the 别名
        // part of book-desc.
        assertEquals("评分：9.5分", book.getSubtitle());
        assertEquals("完结", book.getNumber());
        assertEquals("别名：冰与火之歌", book.getBrief());
        assertEquals("https://m.meijutt.tv/content/meiju1.html", book.getUrl());

        MediaEntry section = parser.parseMediaEntries(page("<div class='box_3'><h4>热播美剧</h4><ul><li><a href='/c/2.html'>"
                + "<img src='http://img/2.jpg'><h5>西部世界</h5><i>更新至第5集</i></a></li></ul></div>")).get(0);
        assertEquals("热播美剧", section.getType());
        assertEquals("西部世界", section.getMsg().get(0).getTitle());
        // The section type is the h4 text, and "更新至第5集" becomes "更新5集".
        assertEquals("更新5集", section.getMsg().get(0).getSubtitle());

        MsgBean detail = parser.parseDetail(page("<div class='jianjie'><span>剧情介绍：故事</span><ul><li>主演：甲</li></ul></div>"
                + "<div class='intro'><span>更新至第2集</span></div>"
                + "<div class='arconix-toggle-title'>下载</div><div class='arconix-toggle-title'>云播</div>"
                + "<div class='arconix-toggle-content'><a href='/d/1'>第1集</a></div>"
                + "<div class='arconix-toggle-content'><a href='/v/1-1.html'>第01集</a><a href='/v/1-2.html'>第02集</a><a href='/x'>高清</a></div>"));
        // The brief is the text after "剧情介绍："; episodes come from the content block paired with
        // the 云播 title, not the 下载 one, and "高清" is not an episode.
        assertEquals("故事", detail.getBrief());
        assertEquals("甲", detail.getActor());
        assertEquals("更新至第2集", detail.getSubtitle());
        PlatformBean platform = detail.getPlatform().get(0);
        assertEquals("meijutt", platform.getSite());
        assertEquals(Arrays.asList("1", "2"), numbers(platform.getLinks()));
        assertEquals("https://m.meijutt.tv/v/1-1.html", platform.getLinks().get(0).getUrl());
    }

    @Test
    public void rijutv() {
        RijutvSiteParser parser = new RijutvSiteParser();
        MsgBean item = parser.parseMediaItems(page("<ul><li class='m-item'><div data-original='/img/1.jpg'></div>"
                + "<a href='/dianying/1.html'>图</a><a href='#'>小偷 家族/别名</a></li></ul>")).get(0);
        // The title comes from the second anchor, with the alias and spaces removed, while the URL
        // comes from the first, since the second is "#".
        assertEquals("小偷家族", item.getTitle());
        assertEquals("https://m.rijutv.com/img/1.jpg", item.getCover());
        assertEquals("https://m.rijutv.com/dianying/1.html", item.getUrl());
        assertEquals("电影", item.getType());

        MsgBean film = parser.parseDetail("电影", page("<div class='desc'><ul><li>年代：0</li><li>类型：剧情</li><li>主演：甲,乙</li><li>完结</li></ul></div>"
                + "<div class='albumDetailIntroTxt'><p data-content='简介'></p></div><div class='albumDetailMedia'><a href='/play/9.html'>播放</a></div>"));
        // With year 0 the area is just "日本"; "完结" sets finish to 1, and the single play link
        // becomes the platform link.
        assertEquals("日本", film.getArea());
        assertEquals(1, film.getFinish());
        assertEquals("甲|乙", film.getActor());
        assertEquals("https://m.rijutv.com/play/9.html", film.getPlatform().get(0).getLink());

        List<ChoiceBean> lines = parser.parsePlayerSources(page("<ul class='albumSource'><li onclick=\"_switchSource('abc')\">线路</li>"
                + "<li onclick=\"_switchSource('def')\">线路</li></ul>"));
        // The _switchSource argument is appended as the jiexi path; the title is the line's
        // position, "2", not its shared label.
        assertEquals("https://jiexi.rijutv.com/index.php?path=def", lines.get(1).getSource());
        assertEquals("2", lines.get(1).getTitle());
    }

    @Test
    public void yueyuju() {
        PageParser parser = new PageParser();
        MsgBean detail = parser.parseDetail(page("<div class='p_txt'><p>首播：2019</p><p>发音：粤语</p><p>状态：完结</p><p>评分：8.5 分</p>"
                + "<p>主演：甲 / 乙</p></div><div id='sec_info_intro_all'>简介</div>"
                + "<div class='list_play'><h2>云播粤语</h2><a href='1.html'>第01集</a><a href='2.html'>第02集</a></div>"), "https://m.yueyuju.com/tv/1/index.html");
        // The area joins the 首播 year and 发音; "8.5 分" becomes "8.5分", and " / " between actors
        // becomes "|".
        assertEquals("2019|粤语", detail.getArea());
        assertEquals("完结", detail.getSubtitle());
        assertEquals("8.5分", detail.getNumber());
        assertEquals("甲|乙", detail.getActor());
        assertEquals("简介", detail.getBrief());
        assertEquals("粤语", detail.getPlatform().get(0).getSite());
        // The site is the h2 text without "云播", and the relative "2.html" resolves against the
        // page URL that is passed in.
        assertEquals("https://m.yueyuju.com/tv/1/2.html", detail.getPlatform().get(0).getLinks().get(1).getUrl());

        MediaEntry section = parser.parseMediaEntries(page("<div class='box'><div class='title'>热播剧更多</div><ul><li><a href='/tv/2/'>"
                + "<img src='/img/2.jpg' alt='使徒行者 (国语版)/别名'></a><em>更新至05集</em></li></ul></div>")).get(0);
        // The section type loses "更多"; the title comes from the image alt, with the alias and
        // parentheses dropped; "更新至05集" becomes "5集".
        assertEquals("热播剧", section.getType());
        MsgBean show = section.getMsg().get(0);
        assertEquals("使徒行者 国语版", show.getTitle());
        assertEquals("https://m.yueyuju.com/img/2.jpg", show.getCover());
        assertEquals("https://m.yueyuju.com/tv/2/", show.getUrl());
        assertEquals("5集", show.getSubtitle());
    }

    @Test
    public void doubanFilmPageHasNoEpisodeList() {
        // A page without tv-play-source gives an empty list, not null.
        assertEquals(0, new DoubanParser().parseSources(page("<div id='link-report'><span>剧情</span></div>"
                + "<div class='gray_ad'><a href='/link2/?url=https%3A%2F%2Fv.qq.com%2Fx%2F1.html'>腾讯视频</a></div>")).size());
    }

    @Test
    public void yueyujuPagesWithoutTheirBlocks() {
        PageParser parser = new PageParser();
        // Both return null when their expected block is missing or empty.
        assertNull(parser.parseDetail(page("<div id='sec_info_intro'>简介</div>"), "https://m.yueyuju.com/tv/1/index.html"));
        assertNull(parser.parseBoxList(page("<div class='search_list'></div>")));
    }

    @Test
    public void rijutvPlayLineWithoutHandler() {
        List<ChoiceBean> lines = new RijutvSiteParser().parsePlayerSources(page("<ul class='albumSource'><li>线路：</li>"
                + "<li onclick=\"_switchSource('abc')\">线路1</li></ul>"));
        // The li without an onclick handler yields no line, so the only line has title "1" and
        // path abc.
        assertEquals(1, lines.size());
        assertEquals("https://jiexi.rijutv.com/index.php?path=abc", lines.get(0).getSource());
        assertEquals("1", lines.get(0).getTitle());
    }
}
