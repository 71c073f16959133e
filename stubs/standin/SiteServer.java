// Stand-in for every website the app reads (config, Douban, magnet sites, Baidu suggestions, drama sites, onebox, play lines, media, torrent seed).
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One local HTTP server for all the sites. A request is routed by its Host header when that names another host
 * (requests reaching it as an HTTP proxy), else by the first path segment (the prefixes site.txt hands out).
 */
public final class SiteServer {

    /** One film or series of the catalogue. */
    static final class Item {
        String id, title, alias, type, region, lang, rating, added, director, writer, intro;
        int year, votes, episodes, aired;
        List<String> genres, actors, platforms;
        List<Torrent> torrents;

        boolean film() {
            return episodes == 0;
        }

        /** Episodes out so far: 1 for a film. */
        int aired() {
            return film() ? 1 : aired > 0 ? aired : episodes;
        }

        String cover(String base) {
            return base + "/img/" + id + ".png";
        }

        String media(String base, int ep) {
            return base + "/media/" + id + "-" + ep + ".mp4";
        }

        String actorList(String sep) {
            return String.join(sep, actors);
        }
    }

    static final class Torrent {
        String hash, name;
        List<TFile> files;
        transient Item item;

        /** The files, a "%02d" path with a count standing for that many numbered files. */
        List<TFile> expanded() {
            List<TFile> out = new ArrayList<>();
            for (TFile f : files) {
                for (int i = 1; i <= Math.max(1, f.count); i++) {
                    TFile e = new TFile();
                    e.path = f.count > 0 ? String.format(f.path, i) : f.path;
                    e.length = f.length;
                    out.add(e);
                }
            }
            return out;
        }

        long size() {
            return expanded().stream().mapToLong(f -> f.length).sum();
        }
    }

    static final class TFile {
        String path;
        int length, count;
    }

    static final Map<String, String> PLATFORM_HOSTS = Map.of("腾讯视频", "v.qq.com", "爱奇艺", "www.iqiyi.com",
            "优酷视频", "v.youku.com", "芒果TV", "www.mgtv.com");
    static final Map<String, String> ONEBOX_SITES = Map.of("qq", "腾讯视频", "qiyi", "爱奇艺", "youku", "优酷视频",
            "imgo", "芒果TV");
    private static final Pattern PLAY = Pattern.compile("/play/(\\d+)(?:/(\\d+))?\\.html");
    private static final int MAGNET_PAGE = 5;

    final List<Item> items;
    private final HttpServer server;
    private final ExecutorService pool;
    private final DramaSites drama;
    private final Map<String, byte[]> fileCache = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
            return size() > 6;
        }
    });

    private SiteServer(int port) throws IOException {
        items = new Gson().fromJson(new InputStreamReader(SiteServer.class.getResourceAsStream("catalogue.json"),
                StandardCharsets.UTF_8), new TypeToken<List<Item>>() { }.getType());
        for (Item it : items) {
            for (Torrent t : it.torrents) t.item = it;
        }
        drama = new DramaSites(this);
        // Listens on the loopback address only, so only this machine reaches these sites, unlike
        // the real ones.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "site-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SiteServer start(int port) {
        try {
            return new SiteServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds titles, a JSON list in the catalogue's shape, to the catalogue this server renders. */
    public void addTitles(String json) {
        List<Item> more = new Gson().fromJson(json, new TypeToken<List<Item>>() { }.getType());
        for (Item it : more) {
            if (it.torrents == null) it.torrents = new ArrayList<>();
        }
        items.addAll(more);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        SiteServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("site server on " + s.base() + "  (config: " + s.base() + "/config.example/site.txt)");
    }


    // ---- HTTP plumbing ----

    static final class Resp {
        int status = 200;
        String type, contentRange;
        byte[] body;

        Resp(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static Resp html(String title, String body) {
        return html(title, body, StandardCharsets.UTF_8);
    }

    static Resp html(String title, String body, Charset cs) {
        String name = cs.name().toLowerCase(Locale.ROOT);
        String doc = "<!DOCTYPE html><html><head><meta charset=\"" + name + "\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
        return new Resp("text/html; charset=" + name, doc.getBytes(cs));
    }

    static Resp text(String type, String body) {
        return new Resp(type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp notFound() {
        Resp r = html("404 Not Found", "<h1>404 Not Found</h1>");
        r.status = 404;
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = ex.getRequestURI().getHost();
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String rawPath = ex.getRequestURI().getRawPath();
            String site, path;
            if (!host.isEmpty() && !host.equals("localhost") && !host.matches("[0-9.]+|\\[.*]")) {
                site = host;
                path = rawPath;
            } else {
                int i = rawPath.indexOf('/', 1);
                site = i < 0 ? rawPath.substring(1) : rawPath.substring(1, i);
                path = i < 0 ? "/" : rawPath.substring(i);
            }
            String query = ex.getRequestURI().getRawQuery();
            Resp r;
            try {
                r = route(site, path, query == null ? "" : query, ex.getRequestHeaders().getFirst("Range"));
            } catch (RuntimeException e) {
                e.printStackTrace();
                r = html("500", "<h1>500</h1>");
                r.status = 500;
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.contentRange != null) ex.getResponseHeaders().set("Content-Range", r.contentRange);
            if (!r.type.startsWith("text/")) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
            if (!head && r.body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    // the seed uploads at standin.seedRate bytes/s when set (read as it goes), as a swarm does
                    for (int at = 0, n; at < r.body.length; at += n) {
                        // Without standin.seedRate, or with it at 0, the seed sends the whole body
                        // at once; at 50000 it writes 5000 bytes every 100 ms, about 50 KB a
                        // second.
                        int rate = site.equals("seed") ? Integer.getInteger("standin.seedRate", 0) : 0;
                        n = Math.min(r.body.length - at, rate > 0 ? Math.max(1, rate / 10) : r.body.length);
                        os.write(r.body, at, n);
                        os.flush();
                        if (rate > 0) pause(100);
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** The whole file, or the part a "bytes=a-" / "bytes=a-b" range asks for. */
    private static Resp binary(String type, byte[] all, String range) {
        Resp r = new Resp(type, all);
        // Only a single first-last or open-ended range is honoured; a suffix range such as
        // bytes=-500, or a request for several ranges, gets the whole file with 200, though HTTP
        // allows both.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            long a = Long.parseLong(m.group(1));
            long b = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
            if (a > b) {
                r.status = 416;
                r.body = new byte[0];
                r.contentRange = "bytes */" + all.length;
                return r;
            }
            r.status = 206;
            r.body = java.util.Arrays.copyOfRange(all, (int) a, (int) b + 1);
            r.contentRange = "bytes " + a + "-" + b + "/" + all.length;
        }
        return r;
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    private Resp route(String site, String path, String query, String range) {
        Map<String, String> q = query(query, StandardCharsets.UTF_8);
        switch (site) {
            case "config.example":
                return path.equals("/site.txt") ? text("text/plain", siteConfig()) : notFound();
            case "suggestion.baidu.com":
                return text("text/javascript", suggestions(q.getOrDefault("wd", "")));
            case "douban":
            case "www.douban.com":
                return path.startsWith("/search") ? doubanSearch(q.getOrDefault("q", "")) : notFound();
            case "movie.douban.com":
                return doubanMovie(path, q);
            case "open.onebox.so.com":
                return onebox(q);
            case "btsow":
            case "torrentz":
            case "tdwon":
                return magnets(site, decode(path, StandardCharsets.UTF_8), q);
            case "dytt":
                return dytt(path);
            case "hanjutv":
            case "rijutv":
            case "meijutt":
            case "yueyuju":
                return drama.handle(site, path, query);
            case "jx":
                return playLine(path, q);
            case "media":
                return media(path, range);
            case "img":
                return image(path);
            case "seed":
                return seed(path, range);
            case "ad":
                return html("广告", "<a href=\"" + base() + "\"><img src=\"" + base() + "/img/ad-" + esc(path.substring(1))
                        + ".png\"></a><p>" + esc(path.substring(1)) + "</p>");
            // A host or prefix not listed here gets this 404 page rather than the real site, even
            // when the request arrives as a plain-http proxy request.
            default:
                return notFound();
        }
    }

    // ---- config and suggestions ----

    private String siteConfig() {
        String b = base();
        List<Map<String, Object>> rows = new ArrayList<>();
        String[][] keys = {{"豆瓣", "/douban"}, {"BTSOW", "/btsow"}, {"TORRENTZ", "/torrentz"}, {"TDWON", "/tdwon"},
                {"电影天堂", "/dytt"}, {"hanjutv", "/hanjutv"}, {"rijutv", "/rijutv"}, {"meijutt", "/meijutt"},
                {"yueyuju", "/yueyuju"}, {"星辰", "/vodxc"}, {"SO", "/so"}, {"source1", "/jx/?url="}, {"source2", "/jx/2/?url="}};
        for (String[] k : keys) rows.add(entry(k[0], b + k[1], null, null, false));
        for (String ad : new String[]{"grid", "list", "media"}) {
            rows.add(entry("ad." + ad, b + "/ad/" + ad, b + "/img/ad-" + ad + ".png",
                    ad.equals("list") ? enc("好片推荐：" + b + "/ad/list") : null, true));
        }
        return new Gson().toJson(rows);
    }

    private static Map<String, Object> entry(String site, String url, String cover, String share, boolean saved) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("site", site);
        m.put("url", url);
        if (share != null) m.put("share", share);
        if (cover != null) m.put("cover", cover);
        m.put("saved", saved);
        return m;
    }

    /** Baidu's JSONP: its own keys q/p/s, and the list again under "candidates", the name CandidateEntry reads. */
    private String suggestions(String wd) {
        Set<String> found = new LinkedHashSet<>();
        for (Item it : items) {
            if (!wd.isEmpty() && it.title.startsWith(wd)) found.add(it.title);
        }
        for (Item it : items) {
            if (!wd.isEmpty() && matches(it, wd)) found.add(it.title);
        }
        List<String> s = new ArrayList<>(found);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("q", wd);
        m.put("p", false);
        m.put("s", s);
        m.put("candidates", s);
        // The callback is always window.baidu.sug; a cb parameter in the query is ignored, though
        // Baidu's service wraps its answer in that name.
        return "window.baidu.sug(" + new Gson().toJson(m) + ");";
    }

    // ---- Douban ----

    private Resp doubanSearch(String kw) {
        StringBuilder b = new StringBuilder("<div class=\"search-result\"><div class=\"result-list\">");
        for (Item it : items) {
            if (!matches(it, kw)) continue;
            String link = "https://www.douban.com/link2/?url=" + enc(subjectUrl(it)) + "&amp;query=" + enc(kw) + "&amp;cat_id=1002";
            b.append("<div class=\"result\"><div class=\"pic\"><a href=\"").append(link).append("\"><img src=\"")
                    .append(it.cover(base())).append("\"></a></div><div class=\"content\"><div class=\"title\"><h3><span>[")
                    .append(it.film() ? "电影" : "电视剧").append("]</span>&nbsp;<a href=\"").append(link).append("\">")
                    .append(esc(it.title)).append("</a>");
            if (!it.platforms.isEmpty()) b.append("<span class=\"ic-mark ic-movie-mark\">可播放</span>");
            b.append("</h3><div class=\"rating-info\"><span class=\"rating_nums\">").append(it.rating)
                    .append("</span><span>(").append(it.votes).append("人评价)</span><span class=\"subject-cast\">原名:")
                    .append(esc(it.alias)).append(" / ").append(esc(it.director)).append(" / ").append(esc(it.actorList(" / ")))
                    .append(" / ").append(it.year).append("</span></div></div><p>").append(esc(it.intro)).append("</p></div></div>");
        }
        return html("搜索: " + kw, b.append("</div></div>").toString());
    }

    static String subjectUrl(Item it) {
        return "https://movie.douban.com/subject/" + it.id + "/";
    }

    /** A platform's page for an item (episode 0 = the film itself); only ever an id for the play lines. */
    static String platformUrl(String platform, Item it, int ep) {
        return "https://" + PLATFORM_HOSTS.getOrDefault(platform, "v.qq.com") + "/play/" + it.id + (ep > 0 ? "/" + ep : "") + ".html";
    }

    private Resp doubanMovie(String path, Map<String, String> q) {
        Matcher m = Pattern.compile("/subject/(\\d+)/?").matcher(path);
        if (m.matches() && item(m.group(1)) != null) return subject(item(m.group(1)));
        if (path.startsWith("/tag")) return tagPage();
        if (path.equals("/j/new_search_subjects")) return text("application/json", tagSearch(q));
        return notFound();
    }

    private Resp subject(Item it) {
        StringBuilder b = new StringBuilder();
        b.append("<h1><span>").append(esc(it.title + " " + it.alias)).append("</span> <span class=\"year\">(").append(it.year)
                .append(")</span></h1><div id=\"mainpic\"><img src=\"").append(it.cover(base())).append("\"></div><div id=\"info\">")
                .append("<span><span class=\"pl\">导演</span>: <a>").append(esc(it.director)).append("</a></span><br>");
        if (it.writer != null) b.append("<span><span class=\"pl\">编剧</span>: <a>").append(esc(it.writer)).append("</a></span><br>");
        b.append("<span class=\"actor\"><span class=\"pl\">主演</span>: ").append(esc(it.actorList(" / "))).append("</span><br>")
                .append("<span class=\"pl\">类型:</span> ").append(esc(String.join(" / ", it.genres))).append("<br>")
                .append("<span class=\"pl\">制片国家/地区:</span> ").append(esc(it.region)).append("<br>")
                .append("<span class=\"pl\">语言:</span> ").append(esc(it.lang)).append("<br>");
        // Every film shows 110 minutes and every series 45 minutes an episode, and the release or
        // first-air date is only the year, where Douban gives each title's own date and running
        // time.
        if (it.film()) {
            b.append("<span class=\"pl\">上映日期:</span> ").append(it.year).append("<br><span class=\"pl\">片长:</span> 110分钟<br>");
        } else {
            b.append("<span class=\"pl\">首播:</span> ").append(it.year).append("<br><span class=\"pl\">集数:</span> ")
                    .append(it.episodes).append("<br><span class=\"pl\">单集片长:</span> 45分钟<br>");
        }
        b.append("</div><div id=\"interest_sectl\"><strong class=\"rating_num\">").append(it.rating)
                .append("</strong></div><div class=\"gray_ad\"><h2>在哪儿看这部").append(it.film() ? "电影" : "剧集").append("</h2><ul class=\"bs\">");
        StringBuilder sources = new StringBuilder("[");
        for (String p : it.platforms) {
            if (it.film()) {
                b.append("<li><a class=\"playBtn\" href=\"https://www.douban.com/link2/?url=").append(enc(platformUrl(p, it, 0)))
                        .append("\" target=\"_blank\">").append(esc(p)).append("</a></li>");
            } else {
                b.append("<li><a class=\"playBtn\" data-cn=\"").append(esc(p)).append("\" href=\"javascript:void(0);\">")
                        .append(esc(p)).append("</a></li>");
                // the popup lists at most 10 episodes; onebox hands out the rest
                List<String> eps = new ArrayList<>();
                for (int e = 1; e <= Math.min(10, it.aired()); e++) {
                    eps.add("https://www.douban.com/link2/?url=" + enc(platformUrl(p, it, e)));
                }
                sources.append(sources.length() > 1 ? "," : "").append(new Gson().toJson(eps));
            }
        }
        b.append("</ul></div><div id=\"link-report\"><span property=\"v:summary\">").append(esc(it.intro)).append("</span></div>");
        if (!it.film()) {
            b.append("<script>var SRC=").append(sources).append("];")
                    .append("function showSource(i){var d=document.getElementById('tv-play-source');")
                    .append("if(!d){d=document.createElement('div');d.id='tv-play-source';document.body.appendChild(d);}")
                    .append("var h='';for(var k=0;k<SRC[i].length;k++){h+='<a href=\"'+SRC[i][k]+'\">'+(k+1)+'</a>';}d.innerHTML=h;}")
                    .append("var bs=document.getElementsByClassName('playBtn');for(var j=0;j<bs.length;j++){")
                    .append("bs[j].setAttribute('data-i',j);bs[j].onclick=function(){showSource(+this.getAttribute('data-i'));return false;};}")
                    .append("</script>");
        }
        return html(it.title + " (豆瓣)", b.toString());
    }

    /** The tag list page: renders from location.hash with its own script, 20 per batch, `.more` for the next batch. */
    private Resp tagPage() {
        Set<String> genres = new LinkedHashSet<>(), regions = new LinkedHashSet<>(), years = new LinkedHashSet<>();
        List<Item> byYear = new ArrayList<>(items);
        byYear.sort(Comparator.comparingInt((Item i) -> i.year).reversed());
        for (Item it : byYear) {
            genres.addAll(it.genres);
            regions.add(it.region);
            if (it.year >= 2020) years.add(String.valueOf(it.year));
        }
        for (Item it : byYear) if (it.year < 2020) years.add(decade(it.year));
        StringBuilder b = new StringBuilder("<div class=\"tags\">");
        b.append(chips("全部形式", List.of("电影", "电视剧", "综艺", "动漫"))).append(chips("全部类型", genres))
                .append(chips("全部地区", regions)).append(chips("全部年代", years)).append("</div>")
                .append("<div class=\"list-wp\"></div><a class=\"more\" href=\"javascript:void(0);\">加载更多</a>")
                .append("<script>var start=0;function params(){var h=location.hash,i=h.indexOf('?'),o={};")
                .append("if(i<0)return o;var ps=h.substring(i+1).split('&');for(var k=0;k<ps.length;k++){var kv=ps[k].split('=');")
                .append("var v=kv.slice(1).join('=');try{v=decodeURIComponent(v);}catch(e){}o[kv[0]]=v;}return o;}")
                .append("function load(){var p=params(),u='/j/new_search_subjects?start='+start;")
                .append("for(var k in p)u+='&'+k+'='+encodeURIComponent(p[k]);var x=new XMLHttpRequest();x.open('GET',u,true);")
                .append("x.onreadystatechange=function(){if(x.readyState!=4||x.status!=200)return;var d=JSON.parse(x.responseText).data,h='';")
                .append("for(var n=0;n<d.length;n++){h+='<a class=\"item\" href=\"'+d[n].url+'\"><div class=\"cover-wp\"><img src=\"'+d[n].cover+'\" alt=\"'+d[n].title+'\"></div>'")
                .append("+'<p><span class=\"title\">'+d[n].title+'</span><span class=\"rate\">'+d[n].rate+'</span></p></a>';}")
                .append("document.getElementsByClassName('list-wp')[0].insertAdjacentHTML('beforeend',h);};x.send();}")
                .append("document.getElementsByClassName('more')[0].onclick=function(){start+=20;load();return false;};")
                .append("window.onhashchange=function(){start=0;document.getElementsByClassName('list-wp')[0].innerHTML='';load();};load();</script>");
        return html("选电影", b.toString());
    }

    private static String chips(String all, Iterable<String> values) {
        StringBuilder b = new StringBuilder("<ul class=\"category\"><li><span class=\"tag-checked\">" + all + "</span></li>");
        for (String v : values) b.append("<li><span class=\"tag\">").append(esc(v)).append("</span></li>");
        return b.append("</ul>").toString();
    }

    private static String decade(int year) {
        return year >= 2000 ? (year / 10 * 10) + "年代" : (year % 100 / 10 * 10) + "年代";
    }

    private String tagSearch(Map<String, String> q) {
        String[] range = q.getOrDefault("range", "0,10").split(",");
        double lo = Double.parseDouble(range[0]), hi = range.length > 1 ? Double.parseDouble(range[1]) : 10;
        List<Item> found = new ArrayList<>();
        for (Item it : items) {
            double rate = Double.parseDouble(it.rating);
            if (rate < lo || rate > hi || ("1".equals(q.get("playable")) && it.platforms.isEmpty())) continue;
            boolean all = true;
            for (String tag : q.getOrDefault("tags", "").split(",")) all &= tag.isEmpty() || tagMatches(it, tag);
            if (all) found.add(it);
        }
        String sort = q.getOrDefault("sort", "U");
        found.sort("S".equals(sort) ? Comparator.comparingDouble((Item i) -> -Double.parseDouble(i.rating))
                : "T".equals(sort) ? Comparator.comparingInt((Item i) -> -i.votes)
                : Comparator.comparing((Item i) -> i.added).reversed());
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        List<Map<String, String>> data = new ArrayList<>();
        for (Item it : found.subList(Math.min(start, found.size()), Math.min(start + 20, found.size()))) {
            data.add(Map.of("id", it.id, "title", it.title, "rate", it.rating, "cover", it.cover(base()), "url", subjectUrl(it)));
        }
        return new Gson().toJson(Map.of("data", data));
    }

    private static boolean tagMatches(Item it, String tag) {
        switch (tag) {
            case "电影":
            case "电视剧":
            case "综艺":
                return it.type.equals(tag);
            case "动漫":
                return it.type.equals(tag) || it.genres.contains("动画");
            default:
                return it.region.equals(tag) || it.genres.contains(tag) || String.valueOf(it.year).equals(tag)
                        || decade(it.year).equals(tag);
        }
    }

    /** The more-episodes fragment: up to 10 episode links from `episode` on, no head. */
    private Resp onebox(Map<String, String> q) {
        Item it = null;
        for (Item i : items) if (i.title.equals(q.get("query"))) it = i;
        String platform = ONEBOX_SITES.get(q.getOrDefault("site", ""));
        StringBuilder b = new StringBuilder();
        if (it != null && !it.film() && (platform == null || it.platforms.contains(platform))) {
            String p = platform != null ? platform : it.platforms.get(0);
            int from = Math.max(1, Integer.parseInt(q.getOrDefault("episode", "1")));
            for (int e = from; e < from + 10 && e <= it.aired(); e++) {
                b.append("<a href=\"").append(platformUrl(p, it, e)).append("\">第").append(e).append("集</a>");
            }
        }
        String body = b.length() == 0 ? "" : "<div class=\"mh-list\">" + b + "</div>";
        return new Resp("text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    // ---- magnet sites ----

    private Resp magnets(String site, String path, Map<String, String> q) {
        String kw;
        int page;
        if (site.equals("btsow")) {
            Matcher m = Pattern.compile("/search/(.*)/page/(\\d+)").matcher(path);
            if (!m.matches()) return notFound();
            kw = m.group(1);
            page = Integer.parseInt(m.group(2));
        } else if (site.equals("torrentz") && path.startsWith("/search")) {
            kw = q.getOrDefault("f", "");
            page = Integer.parseInt(q.getOrDefault("p", "0")) + 1;
        } else if (site.equals("tdwon") && path.equals("/searchd")) {
            kw = q.getOrDefault("q", "");
            page = Integer.parseInt(q.getOrDefault("p", "1"));
        } else {
            return notFound();
        }
        List<Torrent> all = new ArrayList<>();
        for (Item it : items) {
            for (Torrent t : it.torrents) if (matches(it, kw) || contains(t.name.replace('.', ' '), kw)) all.add(t);
        }
        List<Torrent> rows = all.subList(Math.min(all.size(), (page - 1) * MAGNET_PAGE), Math.min(all.size(), page * MAGNET_PAGE));
        StringBuilder b = new StringBuilder();
        if (site.equals("btsow")) {
            b.append("<div class=\"data-list\"><div class=\"row hidden-xs\"><div class=\"col-sm-8\">Name</div>")
                    .append("<div class=\"size\">Size</div><div class=\"date\">Convert Date</div></div>");
            for (Torrent t : rows) {
                b.append("<div class=\"row\"><a href=\"").append(base()).append("/btsow/magnet/detail/hash/").append(t.hash.toUpperCase())
                        .append("\" title=\"").append(esc(t.name)).append("\"><div class=\"file\">").append(esc(t.name))
                        .append("</div></a><div class=\"size\">").append(size(t.size())).append("</div><div class=\"date\">")
                        .append(t.item.added).append("</div></div>");
            }
            b.append("</div>");
        } else if (site.equals("torrentz")) {
            b.append("<div class=\"results\"><h2>").append(all.size()).append(" Torrents</h2>");
            if (rows.isEmpty()) b.append("<p class=\"note\">Your search - ").append(esc(kw)).append(" - did not match any documents.</p><dl></dl>");
            for (Torrent t : rows) {
                long d = days(t.item);
                String age = d < 30 ? d + (d == 1 ? " day" : " days") : d < 365 ? d / 30 + (d < 60 ? " month" : " months")
                        : d / 365 + (d < 730 ? " year" : " years");
                b.append("<dl><dt><a href=\"/").append(t.hash).append("\">").append(esc(t.name)).append("</a></dt><dd><span>&#x2713;</span><span>")
                        .append(age).append("</span><span>").append(size(t.size())).append("</span><span>").append(seeds(t))
                        .append("</span><span>").append(seeds(t) / 3).append("</span></dd></dl>");
            }
            b.append("</div>");
        } else {
            b.append("<table class=\"table1\"><tbody><tr><td>TorrentDownload</td></tr></tbody></table><table class=\"table2\"><tbody>")
                    .append("<tr><th>Torrent Name</th><th>Added</th><th>Size</th><th>Seeds</th></tr>");
            for (Torrent t : rows) {
                long d = days(t.item);
                String age = d <= 1 ? "Yesterday" : d < 30 ? d + " days ago" : d < 60 ? "Last Month" : d < 365 ? d / 30 + " months ago"
                        : d / 365 + (d < 730 ? " year ago" : " years ago");
                b.append("<tr><td><div class=\"tt-name\"><a href=\"/").append(t.hash).append("/").append(esc(t.name)).append("\">")
                        .append(esc(t.name)).append("</a></div></td><td>").append(age).append("</td><td>").append(size(t.size()))
                        .append("</td><td>").append(seeds(t)).append("</td></tr>");
            }
            b.append("</tbody></table>");
        }
        return html(kw + " - " + site, b.toString());
    }

    private static long days(Item it) {
        return Math.max(1, ChronoUnit.DAYS.between(LocalDate.parse(it.added), LocalDate.now()));
    }

    private static int seeds(Torrent t) {
        // Seed counts follow the vote count, 3 plus one per thousand votes, not a live swarm:
        // 25000 votes show 28 seeds, and torrentz shows 9 peers beside them.
        return 3 + t.item.votes / 1000;
    }

    static String size(long n) {
        return n >= 1 << 20 ? String.format(Locale.ROOT, "%.1f MB", n / 1048576.0) : String.format(Locale.ROOT, "%.1f KB", n / 1024.0);
    }

    /** 电影天堂: the latest list at the root, the featured list pages, and a detail page with the magnet links. */
    private Resp dytt(String path) {
        List<Item> list = items.stream().filter(i -> !i.torrents.isEmpty())
                .sorted(Comparator.comparing((Item i) -> i.added).reversed()).collect(Collectors.toList());
        Matcher detail = Pattern.compile("/html/gndy/dyzz/\\d+/(\\d+)\\.html").matcher(path);
        Matcher featured = Pattern.compile("/html/gndy/dyzz/list_23_(\\d+)\\.html").matcher(path);
        StringBuilder b = new StringBuilder();
        if (path.equals("/")) {
            b.append("<div class=\"co_content8\"><ul><table><tr><td>最新电影</td><td>日期</td></tr>");
            for (Item it : list) {
                b.append("<tr><td>·[<a href=\"/html/gndy/dyzz/index.html\">最新电影下载</a>]<a href=\"").append(dyttHref(it)).append("\">")
                        .append(esc(dyttTitle(it))).append("</a></td><td><font>").append(it.added).append("</font></td></tr>");
            }
            return html("电影天堂", b.append("</table></ul></div>").toString());
        } else if (featured.matches()) {
            list.sort(Comparator.comparingInt((Item i) -> -i.votes));
            int page = Integer.parseInt(featured.group(1));
            for (Item it : list.subList(Math.min(list.size(), (page - 1) * MAGNET_PAGE), Math.min(list.size(), page * MAGNET_PAGE))) {
                b.append("<table class=\"tbspan\"><tr><td><b><a href=\"").append(dyttHref(it)).append("\" class=\"ulink\">")
                        .append(esc(dyttTitle(it))).append("</b></td></tr><tr><td><font color=\"#8F8C89\">日期：").append(it.added)
                        .append(" 点击：").append(it.votes).append("</font></td></tr><tr><td>").append(esc(it.intro)).append("</td></tr></table>");
            }
            return html("最新影片 - 第" + page + "页", b.toString());
        } else if (detail.matches() && item(detail.group(1)) != null) {
            Item it = item(detail.group(1));
            b.append("<div class=\"title_all\"><h1>").append(esc(dyttTitle(it))).append("</h1></div><div id=\"Zoom\"><img src=\"")
                    .append(it.cover(base())).append("\"><p>◎译　　名　").append(esc(it.alias)).append("<br>◎年　　代　").append(it.year)
                    .append("<br>◎类　　别　").append(esc(String.join("/", it.genres))).append("<br>◎简　　介　").append(esc(it.intro)).append("</p>");
            for (Torrent t : it.torrents) {
                b.append("<p><a href=\"magnet:?xt=urn:btih:").append(t.hash).append("&amp;dn=").append(enc(t.name)).append("\">")
                        .append(esc(t.name)).append("</a></p>");
            }
            return html(dyttTitle(it), b.append("</div>").toString());
        }
        return notFound();
    }

    private static String dyttHref(Item it) {
        return "/html/gndy/dyzz/" + it.added.replace("-", "") + "/" + it.id + ".html";
    }

    private static String dyttTitle(Item it) {
        return it.year + "年" + it.genres.get(0) + "《" + it.title + "》"
                + (it.film() ? "BD中字" : it.aired() < it.episodes ? "更新至" + it.aired() + "集" : "全" + it.episodes + "集");
    }

    // ---- play lines, media, images, seed ----

    /** `/jx/?url=` (line 1: the video one iframe down) and `/jx/2/?url=` (line 2: two down); `/jx/v/N?src=` nests N more. */
    private Resp playLine(String path, Map<String, String> q) {
        Matcher v = Pattern.compile("/v/(\\d+)").matcher(path);
        if (v.matches()) {
            int depth = Integer.parseInt(v.group(1));
            String src = q.getOrDefault("src", "");
            return html("player", depth > 0 ? frame(depth - 1, src)
                    : "<video src=\"" + esc(src) + "\" controls autoplay width=\"100%\"></video>");
        }
        Matcher m = PLAY.matcher(q.getOrDefault("url", ""));
        Item it = m.find() ? item(m.group(1)) : null;
        int ep = it == null ? 0 : m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        // Unlike a parsing service, only a PLAY-shaped address for a catalogue id plays: an
        // episode number on a film, none on a series, or an episode past aired() fails, so with 6
        // aired .../play/ID/7.html fails.
        if (it == null || (it.film() != (ep == 0)) || ep > it.aired()) return html("解析失败", "<p>解析失败：暂无此视频</p>");
        return html("解析 - " + it.title, frame(path.startsWith("/2") ? 1 : 0, it.media(base(), ep)));
    }

    String frame(int depth, String src) {
        return "<iframe src=\"" + base() + "/jx/v/" + depth + "?src=" + esc(src) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\"></iframe>";
    }

    private Resp media(String path, String range) {
        Matcher m = Pattern.compile("/(\\d+)-(\\d+)\\.mp4").matcher(path);
        if (!m.matches() || item(m.group(1)) == null) return notFound();
        long seed = Long.parseLong(m.group(1)) * 100 + Integer.parseInt(m.group(2));
        // In place of the episode's real video, MediaFiles.mp4 is given 163840 + (seed mod 7) ×
        // 16384: id 1234, episode 2 gives seed 123402, remainder 6, so 262144; the same address
        // always gives the same arguments.
        byte[] all = fileCache.computeIfAbsent(path, k -> MediaFiles.mp4(163840 + (int) (seed % 7) * 16384, seed));
        return binary("video/mp4", all, range);
    }

    private Resp image(String path) {
        Matcher m = Pattern.compile("/([\\w.-]+)\\.png").matcher(path);
        if (!m.matches()) return notFound();
        boolean ad = m.group(1).startsWith("ad");
        // In place of a real poster, MediaFiles.png is given 640×160 for names starting with ad,
        // else 270×380, and a colour from the name's hash with each channel kept within 0x40–0xBF.
        int rgb = (m.group(1).hashCode() & 0x7F7F7F) + 0x404040;
        return new Resp("image/png", MediaFiles.png(ad ? 640 : 270, ad ? 160 : 380, rgb));
    }

    private Resp seed(String path, String range) {
        // The seed speaks HTTP, not the BitTorrent protocol: /<hash> lists the expanded files as
        // JSON, and /<hash>/<i> serves file i, counting from 0.
        Matcher m = Pattern.compile("/([0-9a-f]{40})(?:/(\\d+))?").matcher(path);
        Torrent t = null;
        if (m.matches()) for (Item it : items) for (Torrent x : it.torrents) if (x.hash.equals(m.group(1))) t = x;
        if (t == null) return notFound();
        List<TFile> files = t.expanded();
        if (m.group(2) == null) {
            List<Map<String, Object>> fs = new ArrayList<>();
            for (TFile f : files) fs.add(Map.of("path", f.path, "length", f.length));
            return text("application/json", new Gson().toJson(Map.of("name", t.name, "files", fs)));
        }
        int i = Integer.parseInt(m.group(2));
        if (i >= files.size()) return notFound();
        TFile f = files.get(i);
        long seed = t.hash.hashCode() * 31L + i;
        // File contents come from MediaFiles.file with a seed made from the hash and the index,
        // not from the torrent's real data.
        byte[] all = fileCache.computeIfAbsent(t.hash + "/" + i, k -> MediaFiles.file(f.path, f.length, seed));
        return binary(f.path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream", all, range);
    }

    // ---- helpers ----

    Item item(String id) {
        for (Item it : items) if (it.id.equals(id)) return it;
        return null;
    }

    /** Every word of kw is in the title, the alias or an actor's name (case ignored). */
    static boolean matches(Item it, String kw) {
        if (kw.trim().isEmpty()) return false;
        String hay = it.title + " " + it.alias + " " + it.actorList(" ");
        for (String w : kw.trim().split("\\s+")) if (!contains(hay, w)) return false;
        return true;
    }

    static boolean contains(String hay, String w) {
        return !w.trim().isEmpty() && hay.toLowerCase(Locale.ROOT).contains(w.trim().toLowerCase(Locale.ROOT));
    }

    static Map<String, String> query(String raw, Charset cs) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), cs));
        }
        return q;
    }

    /** A path segment: "+" stays "+". */
    static String decode(String s, Charset cs) {
        return URLDecoder.decode(s.replace("+", "%2B"), cs);
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
