// Stand-in for the four drama sites (hanjutv, rijutv, meijutt, yueyuju): lists, filters, search, details, episode and play-line pages.
package standin;

import standin.SiteServer.Item;
import standin.SiteServer.Resp;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static standin.SiteServer.esc;
import static standin.SiteServer.html;
import static standin.SiteServer.notFound;

final class DramaSites {
    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final Comparator<Item> NEWEST = Comparator.comparing((Item i) -> i.added).reversed();
    private static final Comparator<Item> HOTTEST = Comparator.comparingInt((Item i) -> -i.votes);
    private static final Comparator<Item> BEST = Comparator.comparingDouble((Item i) -> -Double.parseDouble(i.rating));
    private static final Map<String, String> YUEYUJU_GENRES = Map.ofEntries(Map.entry("guzhuang", "古装"),
            Map.entry("wuxia", "武侠"), Map.entry("jingfei", "警匪"), Map.entry("shenhua", "神话"), Map.entry("kehuan", "科幻"),
            Map.entry("xuanyi", "悬疑"), Map.entry("lishi", "历史"), Map.entry("dushi", "都市"), Map.entry("jiating", "家庭"),
            Map.entry("gaoxiao", "搞笑"), Map.entry("ouxiang", "偶像"), Map.entry("yanqing", "言情"), Map.entry("shizhuang", "时装"),
            Map.entry("shangzhan", "商战"), Map.entry("juqing", "剧情"), Map.entry("fanzui", "犯罪"));

    private final SiteServer server;

    DramaSites(SiteServer server) {
        this.server = server;
    }

    Resp handle(String site, String path, String rawQuery) {
        switch (site) {
            case "hanjutv":
                return mobile(site, "韩国", path, SiteServer.query(rawQuery, StandardCharsets.UTF_8));
            case "rijutv":
                return mobile(site, "日本", path, SiteServer.query(rawQuery, StandardCharsets.UTF_8));
            case "meijutt":
                return meijutt(path, rawQuery);
            default:
                return yueyuju(path, SiteServer.query(rawQuery, StandardCharsets.UTF_8));
        }
    }

    private List<Item> pick(Predicate<Item> p, Comparator<Item> order) {
        return server.items.stream().filter(p).sorted(order).collect(Collectors.toList());
    }

    private static List<Item> page(List<Item> all, int page, int size) {
        return all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
    }

    private static String status(Item it) {
        return it.film() ? "HD" : it.aired() < it.episodes ? "更新至" + it.aired() + "集" : "全" + it.episodes + "集";
    }

    // ---- hanjutv and rijutv: one engine ----

    /** The path word that also tells the parsers the type: dianying, zongyi/dongman, hanju/riju. */
    private static String word(String site, Item it) {
        if (it.film()) return "dianying";
        if (site.equals("hanjutv")) return it.type.equals("综艺") ? "zongyi" : "hanju";
        return it.type.equals("动漫") ? "dongman" : "riju";
    }

    private Resp mobile(String site, String region, String path, Map<String, String> q) {
        Predicate<Item> mine = i -> i.region.equals(region);
        String series = site.equals("hanjutv") ? "韩剧" : "日剧";
        Matcher list = Pattern.compile("/v_all/list-catid-(\\d+)(?:-year-(\\d+))?(?:-page-(\\d+))?\\.html").matcher(path);
        Matcher detail = Pattern.compile("/(\\w+)/(\\d+)\\.html").matcher(path);
        Matcher episode = Pattern.compile("/(\\w+)/(\\d+)/(\\d+)\\.html").matcher(path);
        Matcher hot = Pattern.compile("/(\\w+)/").matcher(path);
        StringBuilder b = new StringBuilder();
        if (path.equals("/")) {
            String other = site.equals("hanjutv") ? "韩国综艺" : "最新动漫";
            b.append(mod(site, "轮播推荐", page(pick(mine, HOTTEST), 1, 3)))
                    .append(mod(site, "最新" + series, pick(mine.and(i -> !i.film()), NEWEST)))
                    .append(mod(site, "热播排行", pick(mine, HOTTEST)))
                    .append(mod(site, "最新电影", pick(mine.and(Item::film), NEWEST)))
                    .append(mod(site, other, pick(mine.and(i -> i.type.equals("综艺") || i.type.equals("动漫")), NEWEST)))
                    .append(mod(site, "高分推荐", pick(mine, BEST)))
                    .append(mod(site, "猜你喜欢", pick(mine, NEWEST)))
                    .append(mod(site, "电影推荐", pick(mine.and(Item::film), HOTTEST)));
            return html(series + "网", b.toString());
        } else if (list.matches()) {
            int cat = Integer.parseInt(list.group(1));
            Predicate<Item> kind = cat == 11 || cat == 13 ? Item::film : cat == 12 ? i -> i.type.equals("动漫")
                    : site.equals("rijutv") ? i -> i.type.equals("电视剧") : i -> !i.film();
            List<Item> all = pick(mine.and(kind), NEWEST);
            Set<String> years = new LinkedHashSet<>();
            all.stream().map(i -> i.year).filter(y -> y > 2003).sorted(Comparator.reverseOrder()).forEach(y -> years.add("" + y));
            b.append("<div class=\"swiper-container\"><div class=\"swiper-wrapper\"><div class=\"swiper-slide\"><a>年份</a></div>")
                    .append("<div class=\"swiper-slide\"><a href=\"/v_all/list-catid-").append(cat).append(".html\">全部</a></div>");
            for (String y : years) b.append("<div class=\"swiper-slide\"><a>").append(y).append("</a></div>");
            b.append("<div class=\"swiper-slide\"><a>更早</a></div></div></div><ul class=\"m-list\">");
            if (list.group(2) != null) {
                int y = Integer.parseInt(list.group(2));
                all.removeIf(i -> y <= 2003 ? i.year > 2003 : i.year != y);
            }
            for (Item it : page(all, list.group(3) == null ? 1 : Integer.parseInt(list.group(3)), 30)) b.append(mItem(site, it));
            return html("全部" + series, b.append("</ul>").toString());
        } else if (path.equals("/index.php") && q.containsKey("path")) {
            String[] p = q.get("path").split("-");
            Item it = server.item(p[0]);
            if (it == null) return notFound();
            return html(it.title + " 线路" + p[2], server.frame(Integer.parseInt(p[2]) - 1, it.media(server.base(), Integer.parseInt(p[1]))));
        } else if (path.equals("/index.php")) {
            String kw = q.getOrDefault("keyword", "");
            for (Item it : page(pick(mine.and(i -> SiteServer.matches(i, kw)), NEWEST), Integer.parseInt(q.getOrDefault("page", "1")), 10)) {
                String href = "/" + word(site, it) + "/" + it.id + ".html";
                b.append("<div class=\"searchItem\"><a href=\"").append(href).append("\"><img data-original=\"").append(it.cover(server.base()))
                        .append("\"></a><div class=\"info\"><p class=\"title\">").append(esc(it.title)).append("</p><ul><li>主演：")
                        .append(esc(it.actorList(","))).append("</li><li>年代：").append(it.year).append("</li><li>")
                        .append(esc(it.intro)).append("</li></ul></div></div>");
            }
            return html("搜索 " + kw, b.length() == 0 ? "<p class=\"no-result\">没有找到相关视频</p>" : b.toString());
        } else if (detail.matches() && mine(detail.group(2), mine) != null) {
            Item it = server.item(detail.group(2));
            b.append("<div class=\"albumDetailPic\"><img src=\"").append(it.cover(server.base())).append("\"></div><div class=\"desc\"><ul><li>年代：")
                    .append(it.year).append("</li><li>类型：").append(esc(String.join(",", it.genres))).append("</li><li>主演：")
                    .append(esc(it.actorList(","))).append("</li><li>").append(status(it)).append("</li></ul></div>")
                    .append("<div class=\"albumDetailIntroTxt\"><p data-content=\"").append(esc(it.intro)).append("\">")
                    .append(esc(it.intro)).append("</p></div>");
            String prefix = "/" + word(site, it) + "/" + it.id + "/";
            if (it.film()) {
                b.append("<div class=\"albumDetailMedia\"><a href=\"").append(prefix).append("0.html\">立即播放</a></div>");
            } else {
                b.append("<div class=\"albumSelect\">");
                for (int e = 1; e <= it.aired(); e++) b.append(String.format("<a href=\"%s%d.html\">%02d</a>", prefix, e, e));
                b.append("</div>");
            }
            return html(it.title, b.toString());
        } else if (episode.matches() && mine(episode.group(2), mine) != null) {
            Item it = server.item(episode.group(2));
            String line = server.base() + "/" + site + "/index.php?path=" + it.id + "-" + episode.group(3) + "-";
            b.append("<div class=\"player\"><iframe id=\"playframe\" src=\"").append(line).append("1\" width=\"100%\" height=\"100%\"></iframe></div>")
                    .append("<div class=\"albumSource\"><ul>");
            for (int l = 1; l <= 2; l++) {
                b.append("<li class=\"").append(l == 1 ? "on" : "").append("\" onclick=\"_switchSource('").append(it.id).append('-')
                        .append(episode.group(3)).append('-').append(l).append("')\">线路").append(l).append("</li>");
            }
            b.append("</ul></div><script>function _switchSource(p){document.getElementById('playframe').src='").append(server.base())
                    .append("/").append(site).append("/index.php?path='+p;}</script>");
            return html(it.title + " 第" + episode.group(3) + "集", b.toString());
        } else if (hot.matches()) {
            String w = hot.group(1);
            Predicate<Item> kind = mine.and(i -> word(site, i).equals(w));
            b.append(mod(site, "本周热播", pick(kind, HOTTEST))).append(mod(site, "最新更新", pick(kind, NEWEST)))
                    .append(mod(site, "编辑推荐", pick(kind, BEST))).append(mod(site, "经典回顾", pick(kind, Comparator.comparingInt(i -> i.year))));
            return html("热门", b.toString());
        }
        return notFound();
    }

    private Item mine(String id, Predicate<Item> mine) {
        Item it = server.item(id);
        return it != null && mine.test(it) ? it : null;
    }

    private String mod(String site, String name, List<Item> items) {
        StringBuilder b = new StringBuilder("<div class=\"mod\"><div class=\"mod-head\"><span class=\"mod-head-name\">")
                .append(name).append("</span></div><ul class=\"m-list\">");
        for (Item it : items) b.append(mItem(site, it));
        return b.append("</ul></div>").toString();
    }

    private String mItem(String site, Item it) {
        String href = "/" + word(site, it) + "/" + it.id + ".html";
        return "<li class=\"m-item\"><a class=\"thumb\" href=\"" + href + "\"><div class=\"m-img\" data-original=\"" + it.cover(server.base())
                + "\"></div><span class=\"tag\">" + status(it) + "</span></a><a class=\"name\" href=\"" + href + "\">"
                + esc(it.title + " / " + it.alias) + "</a></li>";
    }

    // ---- meijutt (GB2312) ----

    /** A percent-encoded value: UTF-8 when it is valid UTF-8 (a WebView encodes raw text so), else GB2312. */
    private static String either(String raw) {
        byte[] bytes = SiteServer.decode(raw, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.ISO_8859_1);
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, GB2312);
        }
    }

    private static Resp gb(String title, String body) {
        // GB2312 has the middle dot as U+30FB
        return html(title, body.replace('·', '・'), GB2312);
    }

    private Resp meijutt(String rawPath, String rawQuery) {
        Predicate<Item> mine = i -> !i.film() && (i.region.equals("美国") || i.region.equals("英国"));
        String path = either(rawPath);
        Map<String, String> q = new HashMap<>();
        for (String p : rawQuery.split("&")) if (p.contains("=")) q.put(p.substring(0, p.indexOf('=')), either(p.substring(p.indexOf('=') + 1)));
        Matcher list = Pattern.compile("/(\\d+)_(\\d*)_([^_]*)____([^_]*)_\\.html").matcher(rawPath);
        Matcher detail = Pattern.compile("/content/meiju(\\d+)\\.html").matcher(path);
        Matcher episode = Pattern.compile("/(v|frame)/(\\d+)-(\\d+)\\.html").matcher(path);
        StringBuilder b = new StringBuilder();
        if (path.equals("/")) {
            box(b, "最近更新", pick(mine, NEWEST));
            box(b, "热门美剧", pick(mine.and(i -> i.type.equals("电视剧")), HOTTEST));
            box(b, "综艺节目", pick(mine.and(i -> i.type.equals("综艺")), NEWEST));
            box(b, "动画卡通", pick(mine.and(i -> i.type.equals("动漫")), NEWEST));
            return gb("美剧天堂", b.toString());
        } else if (list.matches()) {
            String cat = list.group(2);
            List<Item> all = pick(mine.and(i -> i.type.equals(cat.equals("5") ? "综艺" : cat.equals("6") ? "动漫" : "电视剧")), NEWEST);
            // the year and area slots are told apart by their values, each in its own encoding
            for (String f : new String[]{either(list.group(3)), either(list.group(4))}) {
                if (f.matches("\\d{4}")) all.removeIf(i -> i.year != Integer.parseInt(f));
                else if (f.matches("\\d{4}(s|年代)")) all.removeIf(i -> i.year / 10 != Integer.parseInt(f.substring(0, 4)) / 10);
                else if (!f.isEmpty()) all.removeIf(i -> !i.region.equals(f));
            }
            b.append("<div id=\"six_list\"><a>全部</a>");
            pick(mine, NEWEST).stream().map(i -> i.region).distinct().forEach(r -> b.append("<a>").append(r).append("</a>"));
            b.append("</div><div id=\"second_list\"><a>全部</a>");
            pick(mine, NEWEST).stream().map(i -> i.year).distinct().sorted(Comparator.reverseOrder())
                    .forEach(y -> b.append("<a>").append(y).append("</a>"));
            b.append("<a>1990年代</a><a>1980年代</a></div>");
            bookList(b, page(all, Integer.parseInt(list.group(1)), 20));
            return gb("美剧列表", b.toString());
        } else if (path.equals("/search/index.asp")) {
            String kw = q.getOrDefault("searchword", "");
            List<Item> found = page(pick(mine.and(i -> SiteServer.matches(i, kw)), NEWEST), Integer.parseInt(q.getOrDefault("page", "1")), 5);
            if (found.isEmpty()) b.append("<p>没有找到任何记录</p>");
            bookList(b, found);
            return gb("搜索结果", b.toString());
        } else if (detail.matches() && mine(detail.group(1), mine) != null) {
            Item it = server.item(detail.group(1));
            b.append("<div class=\"intro\"><h1>").append(esc(it.title)).append("</h1><span>类型：").append(esc(String.join("/", it.genres)))
                    .append("</span><span>").append(it.aired() < it.episodes ? "更新至第" + it.aired() + "集" : "已完结 共" + it.episodes + "集")
                    .append("</span></div><div class=\"jianjie\"><span>剧情介绍：").append(esc(it.intro)).append("</span><ul><li>导演：")
                    .append(esc(it.director)).append("</li><li>主演：").append(esc(it.actorList(" "))).append("</li></ul></div>")
                    .append("<div class=\"arconix-toggle-title\">磁力下载</div><div class=\"arconix-toggle-content\">");
            for (SiteServer.Torrent t : it.torrents) {
                b.append("<a href=\"magnet:?xt=urn:btih:").append(t.hash).append("\">").append(esc(t.name)).append("</a>");
            }
            b.append("</div><div class=\"arconix-toggle-title\">云播放</div><div class=\"arconix-toggle-content\">");
            for (int e = 1; e <= it.aired(); e++) b.append(String.format("<a href=\"/v/%s-%d.html\">第%02d集</a>", it.id, e, e));
            return gb(it.title, b.append("</div>").toString());
        } else if (episode.matches() && mine(episode.group(2), mine) != null) {
            Item it = server.item(episode.group(2));
            int ep = Integer.parseInt(episode.group(3));
            if (episode.group(1).equals("frame")) return gb("player", server.frame(0, it.media(server.base(), ep)));
            b.append("<iframe src=\"").append(server.base()).append("/meijutt/ad.html\" width=\"100%\" height=\"60\"></iframe><iframe src=\"")
                    .append(server.base()).append("/meijutt/frame/").append(it.id).append('-').append(ep).append(".html\" width=\"100%\"></iframe>");
            return gb(it.title + " 第" + ep + "集", b.toString());
        } else if (path.equals("/ad.html")) {
            return gb("ad", "<a href=\"" + server.base() + "/ad/media\"><img src=\"" + server.base() + "/img/ad-meijutt.png\"></a>");
        }
        return notFound();
    }

    private void box(StringBuilder b, String title, List<Item> items) {
        b.append("<div class=\"box_3\"><h4>").append(title).append("</h4><ul>");
        for (Item it : items) {
            b.append("<li><a href=\"/content/meiju").append(it.id).append(".html\"><img src=\"").append(it.cover(server.base())).append("\"><h5>")
                    .append(esc(it.title)).append("</h5><i>").append(it.aired() < it.episodes ? "更新至第" + it.aired() + "集" : "全" + it.episodes + "集")
                    .append("</i></a></li>");
        }
        b.append("</ul></div>");
    }

    private void bookList(StringBuilder b, List<Item> items) {
        b.append("<ul class=\"book-list\">");
        for (Item it : items) {
            b.append("<li class=\"book-li\"><a href=\"/content/meiju").append(it.id).append(".html\"><img src=\"").append(it.cover(server.base()))
                    .append("\"></a><div class=\"book-cell\"><h4>").append(esc(it.title)).append("</h4><em>").append(it.rating)
                    .append("</em><div class=\"book-desc\">状态：<font>").append(status(it)).append("</font> 别名：").append(esc(it.alias))
                    .append(" 主演：").append(esc(it.actorList(" "))).append("</div></div></li>");
        }
        b.append("</ul>");
    }

    // ---- yueyuju ----

    private Resp yueyuju(String path, Map<String, String> q) {
        Predicate<Item> mine = i -> i.region.equals("香港");
        Matcher channel = Pattern.compile("/(reboju|jingdianju|yule)/(index|\\d+)\\.html").matcher(path);
        Matcher list = Pattern.compile("/list/([a-z]*)_(\\w*)_____0_(\\d+)\\.html").matcher(path);
        Matcher detail = Pattern.compile("/tv/(\\d+)/index\\.html").matcher(path);
        Matcher episode = Pattern.compile("/tv/(\\d+)/play-(\\d+)-(\\d+)\\.html").matcher(path);
        StringBuilder b = new StringBuilder();
        if (path.equals("/") || path.equals("/index.html")) {
            yBox(b, "最新粤语剧", pick(mine.and(i -> !i.film()), NEWEST), false);
            yBox(b, "经典港剧", pick(mine.and(i -> !i.film()), BEST), false);
            yBox(b, "香港电影", pick(mine.and(Item::film), NEWEST), false);
            yBox(b, "热播推荐", pick(mine, HOTTEST), false);
            return html("粤语剧", b.toString());
        } else if (channel.matches()) {
            String c = channel.group(1);
            List<Item> all = c.equals("reboju") ? pick(mine.and(i -> !i.film()), HOTTEST)
                    : c.equals("jingdianju") ? pick(mine.and(i -> i.year <= 2012), BEST) : pick(mine.and(i -> i.type.equals("综艺")), NEWEST);
            yBox(b, c, page(all, channel.group(2).equals("index") ? 1 : Integer.parseInt(channel.group(2)), 15), false);
            return html(c, b.toString());
        } else if (list.matches()) {
            String genre = YUEYUJU_GENRES.get(list.group(1)), y = list.group(2);
            List<Item> all = pick(mine.and(i -> genre == null || i.genres.contains(genre)), NEWEST);
            all.removeIf(i -> y.equals("01") ? i.year / 10 != 200 : y.equals("90") || y.equals("80") ? i.year / 10 != 190 + Integer.parseInt(y) / 10
                    : y.equals("70") ? i.year >= 1980 : !y.isEmpty() && i.year != Integer.parseInt(y));
            b.append("<div id=\"iScroll_2\"><a>全部</a>");
            pick(mine, NEWEST).stream().map(i -> i.year).filter(i -> i >= 2010).distinct().sorted(Comparator.reverseOrder())
                    .forEach(i -> b.append("<a>").append(i).append("</a>"));
            b.append("<a>00年</a><a>90年</a><a>80年</a><a>以后</a></div>");
            yBox(b, "全部", page(all, Integer.parseInt(list.group(3)), 15), false);
            return html("全部", b.toString());
        } else if (path.equals("/search.html")) {
            String kw = q.getOrDefault("keyword", "");
            int n = Integer.parseInt(q.getOrDefault("page", "1").replace(".html", ""));
            yBox(b, null, page(pick(mine.and(i -> SiteServer.matches(i, kw)), NEWEST), n, 10), true);
            return html("搜索 " + kw, b.toString());
        } else if (detail.matches() && mine(detail.group(1), mine) != null) {
            Item it = server.item(detail.group(1));
            b.append("<div class=\"p_txt\"><h1>").append(esc(it.title)).append("</h1><p>首播：").append(it.year).append("</p><p>发音：")
                    .append(esc(it.lang)).append("</p><p>状态：").append(it.aired() < it.episodes ? "更新至" + it.aired() + "集" : "完结")
                    .append("</p><p>评分：").append(it.rating).append(" 分</p><p>主演：").append(esc(it.actorList(" / ")))
                    .append("</p></div><div id=\"sec_info_intro\">").append(esc(it.intro)).append("</div>");
            String[] lines = {"粤语云播", "国语云播"};
            for (int l = 1; l <= 2; l++) {
                b.append("<div class=\"list_play\"><h2>").append(lines[l - 1]).append("</h2><ul>");
                // the Mandarin dub lags behind: its line stops at episode 30
                for (int e = 1; e <= (l == 1 ? it.aired() : Math.min(it.aired(), 30)); e++) b.append(String.format("<li><a href=\"play-%d-%d.html\">第%02d集</a></li>", l, e, e));
                b.append("</ul></div>");
            }
            return html(it.title, b.toString());
        } else if (episode.matches() && mine(episode.group(1), mine) != null) {
            Item it = server.item(episode.group(1));
            int ep = it.film() ? 0 : Integer.parseInt(episode.group(3));
            return html(it.title + " 第" + ep + "集", server.frame(Integer.parseInt(episode.group(2)) - 1, it.media(server.base(), ep)));
        }
        return notFound();
    }

    /** A `.box` of `li`s (or, for search, the first `.search_list`). */
    private void yBox(StringBuilder b, String title, List<Item> items, boolean search) {
        b.append(search ? "<ul class=\"search_list\">" : "<div class=\"box\"><div class=\"title\">" + title + "<a>更多</a></div><ul>");
        for (Item it : items) {
            String em = it.film() ? "HD" : it.aired() < it.episodes ? "更新至" + it.aired() : "完结";
            b.append("<li><a href=\"/tv/").append(it.id).append("/index.html\"><img src=\"").append(it.cover(server.base())).append("\" alt=\"")
                    .append(esc(it.title)).append("\"></a><em>").append(em).append("</em>");
            if (search) {
                b.append("<span class=\"score\">").append(it.rating).append("</span><div class=\"intro\">").append(esc(it.title))
                        .append(" 主演：").append(esc(it.actorList(" / "))).append(" 首播：").append(it.year).append(" 发音：")
                        .append(esc(it.lang)).append("</div>");
            }
            b.append("</li>");
        }
        b.append(search ? "</ul>" : "</ul></div>");
    }
}
