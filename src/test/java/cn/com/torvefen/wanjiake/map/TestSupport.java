/*
 * Shared setup for the screen tests: starting the stub server as a child process, routing the
 * app's HTTP through it by Java's proxy system properties, pumping Robolectric's main looper until
 * an asynchronous condition holds, reading views, and following the intents an activity sends. The
 * proxy properties are JVM-wide, so the port set last serves every later plain-HTTP request until
 * another call changes it.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.Robolectric;

/**
 * Test helpers: the stub server (stubs/server.py) reached through Java's proxy settings, waiting
 * for Volley's answers on the main looper, and following the intents the app sends.
 */
public final class TestSupport {
    /**
     * Port of the shared default-version server, -1 until useServer first starts it; one server
     * then serves every test in the JVM.
     */
    private static int defaultPort = -1;

    private TestSupport() {
    }

    /** Starts a stub server with the given version (null: its default) and returns its port. */
    public static synchronized int launchServer(String version) throws Exception {
        // The system property stub.dir overrides the directory holding server.py, which defaults
        // to the relative path "stubs".
        String dir = System.getProperty("stub.dir", "stubs");
        ProcessBuilder builder = version == null
                ? new ProcessBuilder("python3", new File(dir, "server.py").getPath())
                : new ProcessBuilder("python3", new File(dir, "server.py").getPath(), "--version", version);
        // Error output is dropped; only standard output is read, and only for its first line.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        final Process process = builder.start();
        // Nothing else stops the server, so this hook ends the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Blocks until the server prints its first line, e.g. "listening on 8123", which yields
        // port 8123; trim drops trailing whitespace.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // A null line means the process closed its output before reporting a port.
        if (line == null || !line.startsWith("listening on ")) {
            throw new IllegalStateException("stub server did not start: " + line);
        }
        return Integer.parseInt(line.substring("listening on ".length()).trim());
    }

    /** Points the app's HTTP at the shared stub server, starting it on first use. */
    public static synchronized void useServer() throws Exception {
        // Together with synchronized, this check means at most one default server is started.
        if (defaultPort < 0) {
            defaultPort = launchServer(null);
        }
        useProxy(defaultPort);
    }

    public static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** Runs the main looper until the condition holds (answers arrive there), or fails. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty-second deadline; since the condition is checked after each idle, one that already
        // holds returns after a single pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so the last idle still gets its chance before the test
            // fails.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // The short sleep gives background network threads time to post their answers before
            // the next idle.
            Thread.sleep(20);
        }
    }

    /** The text of the TextView with that id inside a screen or a row. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The drawable a listing row's heart shows (heart_red for a favourite, else heart_black). */
    public static int heart(View row) {
        // getCreatedFromResId gives the resource id the drawable was made from, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.img_xin)).getDrawable()).getCreatedFromResId();
    }

    /** Measures the screen and makes the request queue, as StartActivity does at the app's start. */
    public static void initApp() {
        // A plain throwaway Activity is enough as the context passed to init.
        MapApplication.getInstance().init(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Starts, as Android would, the next activity that the given one asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started");
        }
        // The class comes from the intent's component name; if T does not match, the unchecked
        // cast fails only where the caller uses the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Checks that the activity opened DetailActivity for the listing, and returns the row it handed on. */
    public static JSONObject openedDetail(Activity from, String infoId, boolean like) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(infoId, intent.getStringExtra("info_id"));
        // The default is the opposite of like, so an intent with no "islike" extra fails the
        // check.
        assertEquals(like, intent.getBooleanExtra("islike", !like));
        return new JSONObject(intent.getStringExtra("data"));
    }
}
