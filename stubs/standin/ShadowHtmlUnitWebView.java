// Stand-in for the system WebView's browser engine: a Robolectric shadow of android.webkit.WebView that loads pages with HtmlUnit.
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.ScriptRuntime;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.htmlunit.util.NameValuePair;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages load on a background thread; WebViewClient / WebChromeClient callbacks are posted to the main looper.
 * https://movie.douban.com/... and https://open.onebox.so.com/... are fetched from {@code <standin.site>/<host>/...}
 * (the page keeps its own address); other hosts than loopback are not reached.
 */
@Implements(WebView.class)
public class ShadowHtmlUnitWebView extends ShadowWebView {
    private static final String[] ROUTED = {"movie.douban.com", "open.onebox.so.com"};

    @RealObject
    private WebView real;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(() -> {
            Looper.prepare(); // the bridge's calls arrive on a thread with a Looper, as on a phone
            r.run();
        }, "WebView");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> bridges = new ConcurrentHashMap<>();
    private WebClient client;
    private WebWindow top;

    @Implementation
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url.startsWith("javascript:")) {
            queue(() -> run(url.substring("javascript:".length())));
        } else if (url.startsWith("http:") || url.startsWith("https:") || url.equals("about:blank")) {
            super.loadUrl(url, headers);
            // Loads queue one after another on the single worker, so a new load waits for the
            // previous one to finish instead of cancelling it as a WebView does.
            queue(() -> load(url, headers));
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        queue(() -> {
            Object r = run("(function(r){return r===undefined?null:JSON.stringify(r)})((0,eval)("
                    + new Gson().toJson(script) + "))");
            String json = r instanceof String ? (String) r : "null";
            if (callback != null) main.post(() -> callback.onReceiveValue(json));
        });
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        queue(() -> {
            if (client != null) client.close();
        });
        worker.shutdown();
    }

    private void queue(Runnable job) {
        if (!worker.isShutdown()) worker.execute(job);
    }

    private void load(String url, Map<String, String> headers) {
        main.post(() -> {
            WebViewClient c = getWebViewClient();
            if (c != null) c.onPageStarted(real, url, null);
            // Progress is only ever 10 and then 100, with none of the steps between that a WebView
            // reports.
            progress(10);
        });
        String[] done = {url};
        try {
            WebRequest request = new WebRequest(new URL(ascii(url)));
            if (headers != null) request.setAdditionalHeaders(headers);
            done[0] = client().getPage(top, request).getUrl().toString();
        } catch (Exception e) {
            main.post(() -> {
                WebViewClient c = getWebViewClient();
                if (c != null) c.onReceivedError(real, request(url), error(e.toString()));
            });
        } finally {
            main.post(() -> {
                progress(100);
                WebViewClient c = getWebViewClient();
                if (c != null) c.onPageFinished(real, done[0]);
            });
        }
    }

    /** As a WebView sends an address given with other characters (an unencoded title): percent-encoded UTF-8. */
    private static String ascii(String url) {
        StringBuilder b = new StringBuilder();
        for (byte x : url.getBytes(StandardCharsets.UTF_8)) {
            b.append(x < 0 || x == ' ' ? String.format("%%%02X", x & 0xff) : String.valueOf((char) x));
        }
        return b.toString();
    }

    private void progress(int percent) {
        WebChromeClient c = getWebChromeClient();
        if (c != null) c.onProgressChanged(real, percent);
    }

    /** Runs a script in the current page (none before the first load). */
    private Object run(String script) {
        Page page = top == null ? null : top.getEnclosedPage();
        return page instanceof HtmlPage ? ((HtmlPage) page).executeJavaScript(script).getJavaScriptResult() : null;
    }

    private WebClient client() {
        if (client != null) return client;
        // HtmlUnit's CHROME version sends a desktop Chrome user agent, not the Android WebView one
        // with its wv marker.
        client = new WebClient(BrowserVersion.CHROME) {
            // a WebView puts the interfaces on every page (and frame) before its scripts run
            @Override
            public void initialize(WebWindow window, Page page) {
                super.initialize(window, page);
                if (page instanceof HtmlPage) expose(this, window);
            }
        };
        // CSS is turned off, so scripts see no style-sheet rules, unlike in a WebView.
        client.getOptions().setCssEnabled(false);
        client.getOptions().setThrowExceptionOnScriptError(false);
        client.getOptions().setThrowExceptionOnFailingStatusCode(false);
        client.getOptions().setPrintContentOnFailingStatusCode(false);
        client.getOptions().setTimeout(15000);
        // Script errors are dropped silently, where a WebView reports them to
        // WebChromeClient.onConsoleMessage.
        client.setJavaScriptErrorListener(new SilentJavaScriptErrorListener());
        client.setWebConnection(new WebConnection() {
            @Override
            public WebResponse getResponse(WebRequest request) throws IOException {
                return fetch(request);
            }

            @Override
            public void close() {
            }
        });
        top = client.getCurrentWindow();
        return client;
    }

    private void expose(WebClient client, WebWindow window) {
        client.getJavaScriptEngine().getContextFactory().call(cx -> {
            Scriptable scope = window.getScriptableObject();
            bridges.forEach((name, target) -> {
                Scriptable bridge = cx.newObject(scope);
                for (Method m : target.getClass().getMethods()) {
                    if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
                    ScriptableObject.putProperty(bridge, m.getName(),
                            new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
                                @Override
                                public Object call(Context cx, Scriptable scope, Scriptable self, Object[] args) {
                                    return invoke(target, m.getName(), args);
                                }
                            });
                }
                ScriptableObject.putProperty(scope, name, bridge);
            });
            return null;
        });
    }

    /**
     * Fetches with the JDK's HttpURLConnection: under Robolectric, android-all's old org.apache.http classes stand
     * before HtmlUnit's own HTTP client. Redirects are left to HtmlUnit; cookies are not kept.
     */
    private static WebResponse fetch(WebRequest request) throws IOException {
        long start = System.currentTimeMillis();
        URL url = request.getUrl();
        if ("https".equals(url.getProtocol()) && Arrays.asList(ROUTED).contains(url.getHost())) {
            url = new URL(System.getProperty("standin.site", "http://127.0.0.1:8080") + "/" + url.getHost() + url.getFile());
        }
        if (!url.getHost().equals("localhost") && !url.getHost().startsWith("127.")) {
            throw new IOException("no network here: " + request.getUrl());
        }
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setRequestMethod(request.getHttpMethod().name());
        request.getAdditionalHeaders().forEach((k, v) -> {
            // Accept-Encoding is left out, so servers answer uncompressed, though a WebView asks
            // for compressed bodies.
            if (!k.equalsIgnoreCase("Accept-Encoding")) c.setRequestProperty(k, v);
        });
        String body = request.getRequestBody();
        if (body == null && request.getHttpMethod() == HttpMethod.POST) {
            // POST parameters are always sent url-encoded, even for a form that a WebView would
            // send as multipart/form-data.
            StringBuilder form = new StringBuilder();
            for (NameValuePair p : request.getRequestParameters()) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            body = form.toString();
            if (c.getRequestProperty("Content-Type") == null) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        List<NameValuePair> headers = new ArrayList<>();
        c.getHeaderFields().forEach((k, vs) -> {
            if (k != null) vs.forEach(v -> headers.add(new NameValuePair(k, v)));
        });
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
        return new WebResponse(new WebResponseData(bytes, status, c.getResponseMessage(), headers), request,
                System.currentTimeMillis() - start);
    }

    /** Calls the @JavascriptInterface method of that name taking as many arguments as given. */
    private static Object invoke(Object target, String name, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) values[i] = toJava(args[i], types[i]);
            try {
                m.setAccessible(true);
                Object r = m.invoke(target, values);
                return r instanceof String || r instanceof Number || r instanceof Boolean ? r : Undefined.instance;
            } catch (Exception e) {
                e.printStackTrace();
                throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation");
            }
        }
        throw ScriptRuntime.constructError("Error", "Method not found");
    }

    private static Object toJava(Object v, Class<?> type) {
        if (type == String.class) return v == null || v instanceof Undefined ? null : Context.toString(v);
        if (type == boolean.class) return Context.toBoolean(v);
        double d = Context.toNumber(v);
        if (type == int.class) return (int) d;
        if (type == long.class) return (long) d;
        if (type == float.class) return (float) d;
        return type == double.class ? d : null;
    }

    private static WebResourceRequest request(String url) {
        // Every error is reported as a main-frame GET with no headers, whatever the failed request
        // was.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(String description) {
        return new WebResourceError() {
            // Every failure gets ERROR_CONNECT, where a WebView picks a code for the cause, such
            // as ERROR_HOST_LOOKUP or ERROR_TIMEOUT.
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return description; }
        };
    }
}
