/*
 * Fetches an apk on a background thread and hands it to the system installer. onStartCommand reads
 * the URL and starts a worker thread that runs download. The worker posts its File, or null,
 * through handler, so install, the failure toast and stopSelf all run on the main thread. The
 * service stops itself after each request whatever the outcome, and START_NOT_STICKY keeps it from
 * being restarted once killed.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the apk named by the extra "downloadurl" into the Download folder, then opens the
 * installer. 下载失败时提示并停止。
 */
public class DownLoadService extends Service {
    /**
     * Bound to the main looper so the Toast, which needs a looper thread, and the rest of the
     * result handling run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra ends the service at once, without starting a thread.
        final String url = intent == null ? null : intent.getStringExtra("downloadurl");
        if (url == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network and disk work stay off the main thread; this blocks until the copy
                // finishes or fails.
                final File file = download(url);
                // 结果回到主线程处理
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file != null) {
                            install(file);
                        } else {
                            Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                        stopSelf();
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    // Returns the whole file, or null when anything fails.
    private File download(String url) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The result is ignored; if the folder cannot be made, the FileOutputStream below
            // throws and the method returns null.
            dir.mkdirs();
            // The name is the URL's last path segment, e.g. .../files/x.apk gives x.apk, and an
            // existing file of that name is overwritten.
            String name = Uri.parse(url).getLastPathSegment();
            if (name == null || name.length() == 0) {
                name = "update.apk";
            }
            file = new File(dir, name);
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both values are milliseconds, 15 s to connect and 30 s between reads; a timeout
            // throws and is caught below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // A non-2xx status such as 404 returns before anything is written, so there is nothing
            // to delete.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even when the copy throws, and the exception then
                // reaches the catch below.
                out.close();
                in.close();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                // Removes the partly written file after a failed copy.
                file.delete();
            }
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return for a bad status.
                conn.disconnect();
            }
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file URI together with the apk MIME type routes the view intent to the package
        // installer.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because startActivity is called from a Service context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
