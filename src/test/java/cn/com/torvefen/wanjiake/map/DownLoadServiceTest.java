/*
 * Tests for the update download service. updateIntent starts a second test server that reports
 * version "2", builds StartActivity through it, taps "yes" in the update dialog, and takes the
 * service intent the activity sent. Each test runs that intent through create and startCommand. On
 * success, update.apk in the public Downloads folder must match the server's file byte for byte
 * and the package installer opens. On failure, a toast shows and no activity starts. Both cases
 * end with the service stopping itself.
 */
package cn.com.torvefen.wanjiake.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownLoadServiceTest {
    /**
     * Holds the value launchServer returned, with -1 meaning not launched yet. It is static
     * because JUnit makes a new instance for every test, so the server is launched once and
     * shared.
     */
    private static int newerServer = -1;

    /** The service intent that StartActivity sends when "yes" is tapped in its update dialog. */
    private Intent updateIntent() throws Exception {
        if (newerServer < 0) {
            newerServer = TestSupport.launchServer("2");
        }
        TestSupport.useProxy(newerServer);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The update dialog appears only after the version check answers, so the test waits for
        // it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        return shadowOf(start).getNextStartedService();
    }

    private DownLoadService run(Intent intent) {
        // startCommand passes flags 0 and startId 1.
        return Robolectric.buildService(DownLoadService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void savesTheWholeFileAndOpensTheInstaller() throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "update.apk");
        // A file left from an earlier run is deleted, so the byte comparison only sees this run's
        // download.
        file.delete();
        DownLoadService service = run(updateIntent());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The installer starts only when the download has finished, so its launch marks the end of
        // the work.
        TestSupport.waitFor(() -> app.peekNextStartedActivity() != null);
        byte[] expected = Files.readAllBytes(new File(System.getProperty("stub.dir"), "update.apk").toPath());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(file), install.getData());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failedDownloadSaysSoAndOpensNothing() throws Exception {
        // The service reads its source from the downloadurl extra; here it points at a file the
        // server lacks.
        Intent intent = updateIntent().putExtra("downloadurl", "http://files.example/download/missing.apk");
        DownLoadService service = run(intent);
        TestSupport.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The file is named after the last part of the URL, and no partial file is left under that
        // name.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "missing.apk").exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
