/*
 * Runs the app's site-list fetch, search suggestions and page parsers against a local SiteServer.
 * setUp points the JVM's plain-http proxy properties at the server and swaps RxJava's io scheduler
 * for trampoline before calling fetchSites. It then idles the main looper so whatever the fetch
 * posted there has run, and each test compares the app's results with what the server serves.
 * tearDown undoes both settings before stopping the server.
 */
package standin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bratetia.cilixingqiu.contract.BannerView;
import com.bratetia.cilixingqiu.mvp.presenter.ListPresenter;
import com.bratetia.cilixingqiu.parser.dispatch.ParserDispatcher;
import com.bratetia.cilixingqiu.sitecache.SiteManager;
import com.bratetia.cilixingqiu.spider.entry.ChoiceBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SiteServerTest {
    private SiteServer server;

    @Before
    public void setUp() {
        server = SiteServer.start(0);
        // the plain-http hosts the app names reach the server as a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Set before fetchSites so that anything it schedules on Schedulers.io() runs on this
        // thread and has finished when the call returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        SiteManager.getInstance().fetchSites();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // Cleared so later tests in the same JVM do not send their plain-http requests to the
        // stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void fetchSitesStoresTheServedEntries() {
        assertEquals(server.base() + "/btsow", SiteManager.getInstance().getSiteUrl("BTSOW"));
        assertEquals(server.base() + "/meijutt", SiteManager.getInstance().getSiteUrl("meijutt"));
        List<String> lines = new ArrayList<>();
        for (ChoiceBean c : SiteManager.getInstance().getPlayLineChoices()) lines.add(c.getTitle() + " " + c.getSource());
        assertEquals(List.of("线路1 " + server.base() + "/jx/?url=", "线路2 " + server.base() + "/jx/2/?url="), lines);
    }

    @Test
    public void loadSuggestionsSuggestsTitlesForATypedPrefix() {
        List<List<String>> shown = new ArrayList<>();
        // One list is recorded per showSuggestions call, so the assertion also checks that the
        // view was told exactly once; the other callbacks are ignored.
        new ListPresenter(null, new BannerView() {
            public void showBanners(List<MsgBean> data) { }
            public void showLists(List<ListBean> list) { }
            public void showDetail(ListBean bean) { }
            public void showSuggestions(List<String> list) { shown.add(list); }
        }).loadSuggestions("首尔");
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(List.of("首尔恋歌")), shown);
    }

    @Test
    public void parsersReadTheRowsMatchingAKeyword() throws Exception {
        ParserDispatcher d = ParserDispatcher.getInstance();
        List<String> expected = new ArrayList<>();
        // Expected rows come from the server's own data: each torrent of each item matching
        // "Star", with the hash upper-cased as the parsers report it.
        for (SiteServer.Item it : server.items) {
            if (SiteServer.matches(it, "Star")) for (SiteServer.Torrent t : it.torrents) expected.add(t.hash.toUpperCase() + " " + t.name);
        }
        // Each site's parser must list exactly these rows in the same order; the site name is the
        // assertion message, so a failure names the site.
        for (String site : new String[]{"BTSOW", "TORRENTZ", "TDWON"}) {
            List<String> rows = new ArrayList<>();
            for (ListBean b : d.parseList(Jsoup.connect(d.buildSearchUrl(site, 1, "Star", 0)).get(), site, 1)) {
                rows.add(b.getHash() + " " + b.getTitle());
            }
            assertEquals(site, expected, rows);
        }

        SiteServer.Item film = server.item("1001");
        ListBean row = null;
        // Searched with an empty keyword, and the row titled like item 1001 is kept; if none
        // matches, row stays null and the detail fetch below fails with a NullPointerException.
        for (ListBean b : d.parseList(Jsoup.connect(d.buildSearchUrl("电影天堂", 1, "", 0)).get(), "电影天堂", 1)) {
            if (b.getTitle().equals(film.title)) row = b;
        }
        ListBean detail = d.parseDetail(Jsoup.connect(row.getUrl()).get(), "电影天堂");
        // The detail must carry the item's last torrent: getHash reports it upper-cased, while the
        // magnet link keeps the hash as the server has it.
        String last = film.torrents.get(film.torrents.size() - 1).hash;
        assertEquals(last.toUpperCase(), detail.getHash());
        assertTrue(detail.getMagnetUrl().startsWith("magnet:?xt=urn:btih:" + last));
    }
}
