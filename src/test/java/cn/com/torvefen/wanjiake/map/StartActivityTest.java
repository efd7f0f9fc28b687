/*
 * Drives StartActivity under Robolectric against local HTTP endpoints reached through the Java
 * proxy properties, and checks how it acts on each kind of version answer: going to
 * HomePageActivity, offering the update, asking for storage permission, or showing an error toast.
 * Each test points the proxy somewhere through TestSupport, launches the activity, then pumps the
 * main looper until the asynchronous answer has been handled. The server offering version "2" is
 * started once and its port kept in a static field for all tests in the class, while granted
 * permissions on the application shadow carry over between launches within one test.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The one permission that tests grant, deny and expect to see requested; assertArrayEquals
     * compares requests against this array's contents.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Port of the server offering version "2"; -1 until the first launchWithUpdate starts it,
     * after which every later call reuses it.
     */
    private static int newerServer = -1;

    private StartActivity launch() {
        // Starts the activity through the package's launch intent, the same way a launcher would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the whole start-up, so the version request goes out here and its answer is
        // handled only later, when the main looper is idled.
        return Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
    }

    /** Launches against a server offering version 2 and waits for the first dialog. */
    private Dialog launchWithUpdate(StartActivity[] out) throws Exception {
        if (newerServer < 0) {
            newerServer = TestSupport.launchServer("2");
        }
        TestSupport.useProxy(newerServer);
        // Remembers the previous latest dialog so the wait ends only when a new one appears; a
        // dialog from an earlier launch in the same test would otherwise satisfy it at once.
        Dialog before = ShadowDialog.getLatestDialog();
        out[0] = launch();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so this check must run once per
     * launch and sees only the next activity started.
     */
    private static void assertOpensHome(StartActivity start) {
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void currentVersionOpensTheHomePage() throws Exception {
        // The shared server with its default version; the test expects no dialog, only finishing
        // and a start of HomePageActivity.
        TestSupport.useServer();
        final StartActivity start = launch();
        TestSupport.waitFor(() -> start.isFinishing());
        // next builds the started activity from its intent, so the intent must be usable to create
        // HomePageActivity, not just name it.
        assertTrue(TestSupport.next(start) instanceof HomePageActivity);
    }

    @Test
    public void newerVersionWithStoragePermissionOffersTheUpdate() throws Exception {
        // Granted before launch, so the first dialog is the update offer rather than the storage
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        StartActivity[] start = new StartActivity[1];
        Dialog dialog = launchWithUpdate(start);
        // Clicking yes is expected to start DownLoadService, passing the download URL under
        // "downloadurl".
        dialog.findViewById(R.id.yes).performClick();
        Intent service = shadowOf(start[0]).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://files.example/download/update.apk", service.getStringExtra("downloadurl"));

        // The second launch reuses the same server and the permission still granted; clicking no
        // must lead home instead.
        dialog = launchWithUpdate(start);
        dialog.findViewById(R.id.no).performClick();
        assertOpensHome(start[0]);
    }

    @Test
    public void newerVersionWithoutPermissionAsksForIt() throws Exception {
        StartActivity[] start = new StartActivity[1];
        // No permission was granted in this test, so the first dialog is an AlertDialog about
        // storage rather than the update dialog.
        AlertDialog sd = (AlertDialog) launchWithUpdate(start);
        assertEquals("SD卡不可用", ((TextView) sd.findViewById(android.R.id.message)).getText().toString());
        assertEquals("开启权限", sd.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        sd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request is made through the looper, so it is idled before the request is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The code 202 must match the one passed to onRequestPermissionsResult below for the
        // results to be handled.
        assertEquals(202, shadowOf(start[0]).getLastRequestedPermission().requestCode);
        assertArrayEquals(STORAGE, shadowOf(start[0]).getLastRequestedPermission().requestedPermissions);

        // A denial shows the toast and leaves the storage dialog showing with its message
        // unchanged.
        start[0].onRequestPermissionsResult(202, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启权限", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("SD卡不可用", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowToast.reset();
        // Empty result arrays count as a denial too; the toast was reset first so this check
        // cannot pass on the earlier toast.
        start[0].onRequestPermissionsResult(202, new String[0], new int[0]);
        assertEquals("请开启权限", ShadowToast.getTextOfLatestToast());
        // Granted on the shadow as well as in the result array, so a check of the real permission
        // state agrees; the update dialog then appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        start[0].onRequestPermissionsResult(202, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.dialog_gps_title)).getText().toString());

        // Denied again so the next launch shows the storage dialog, whose negative button gives up
        // the update and leads home.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        sd = (AlertDialog) launchWithUpdate(start);
        assertEquals("放弃更新", sd.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        sd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensHome(start[0]);
    }

    @Test
    public void unreadableAnswerOpensTheHomePage() throws Exception {
        // Port 0 lets the system choose a free port; this server answers every path with HTML and
        // status 200 instead of the data the app expects.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>maintenance</html>".getBytes("UTF-8");
            // The declared length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestSupport.useProxy(server.getAddress().getPort());
            final StartActivity start = launch();
            TestSupport.waitFor(() -> start.isFinishing());
            // An answer that cannot be read still ends at the home page.
            assertOpensHome(start);
        } finally {
            // Stopped in finally so the server goes away even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void serverDownShowsTheErrorText() throws Exception {
        // Binding and then closing a socket gives a port with nothing listening, so every
        // connection through the proxy is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        TestSupport.useProxy(socket.getLocalPort());
        final StartActivity start = launch();
        final String text = start.getString(R.string.error_no_connection);
        // The error toast is waited for first, then the finish; the activity still opens the home
        // page.
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitFor(() -> start.isFinishing());
        assertOpensHome(start);
    }
}
