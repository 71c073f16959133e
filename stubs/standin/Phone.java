// Stand-in for the phone: starts the site stand-in, runs the manifest's launcher activity under Robolectric as a device would, and writes a screenshot and the visible texts.
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowHtmlUnitWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** usage: Phone [seconds to run, default 8] [site port, default 8080] */
    public static void main(String[] args) {
        SiteServer server = SiteServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        useSites(server);
        System.setProperty("phone.seconds", args.length > 0 ? args[0] : "8");
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Points the app's plain-http hosts, the WebView's https hosts and the torrent seed at the site stand-in. */
    public static void useSites(SiteServer server) {
        // http.proxyHost steers only plain-http connections in this JVM; https connections are not
        // proxied by it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("standin.site", server.base());
        System.setProperty("standin.seed", server.base() + "/seed");
    }

    /** Launches the launcher activity and follows each activity it starts, for the given time. */
    public static Activity launch(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(intent);
        // Unlike a phone, a finishing activity does not bring back the previous one, which is
        // never paused or stopped; current changes only when a new activity starts.
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current = start(next);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the visible TextViews, in view order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Only a view's own visibility counts, so text that is scrolled away, clipped or covered
        // is still listed.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch(Long.parseLong(System.getProperty("phone.seconds", "8")) * 1000);
        View decor = activity.getWindow().getDecorView();
        // Dialogs, popups and the system bars are not in this drawing, unlike a phone's
        // screenshot.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/phone.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/phone.txt", "UTF-8")) {
            out.println(activity.getClass().getSimpleName());
            visibleTexts(decor).forEach(out::println);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> target/phone.png, target/phone.txt");
        System.out.println(String.join(" | ", visibleTexts(decor)));
    }
}
