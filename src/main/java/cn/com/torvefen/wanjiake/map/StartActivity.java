/*
 * Acts as the launch screen. onCreate initializes MapApplication with this activity, then POSTs a
 * version check through the shared request queue. If the response reports a version newer than the
 * installed versionCode, the update dialog is shown once storage write permission is granted;
 * otherwise a dialog offers to request it. Choosing to update starts DownLoadService with the
 * apk_url from the response. An up-to-date version, a malformed response, a network error or
 * declining the update all lead to HomePageActivity, and this activity finishes.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.util.ErrorMessages;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

    /**
     * Kept from the version response so the update dialog can be rebuilt after the permission
     * result arrives.
     */
    String apkUrl;

    /**
     * Created on the main thread with the activity, so message 0 opens the home screen on the UI
     * thread. It is used from the error paths of the version check.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(StartActivity.this, HomePageActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

    };

    /**
     * 创建升级提示
     */
    private Dialog createUpdateDialog(final Activity activity, final String url) {
        // The dialog size goes through scaleSize, which relies on the screen metrics init stored
        // in onCreate.
        final Dialog dialog = new Dialog(activity, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_version);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        //调整dialog背景大小
        lp.width = MapApplication.getInstance().scaleSize(550);
        lp.height = MapApplication.getInstance().scaleSize(280);
        window.setAttributes(lp);
        TextView title = (TextView) dialog.findViewById(R.id.dialog_gps_title);
        title.getPaint().setFakeBoldText(true);
        TextView tip = (TextView) dialog.findViewById(R.id.dialog_gps_tip);
        // The later setCanceledOnTouchOutside(false) overrides this, so outside touches do not
        // dismiss it. setCancelable(true) still lets the back key cancel it, which runs neither
        // button's handler.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView no = (TextView) dialog.findViewById(R.id.no);
        //设置事件监听
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the update behaves like "no update needed": it closes the dialog,
                // opens home and finishes.
                dialog.cancel();
                Intent intent = new Intent(StartActivity.this, HomePageActivity.class);
                startActivity(intent);
                finish();
            }
        });

        //升级
        TextView yes = (TextView) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the download, then closes the dialog. This activity stays open and does
                // not navigate home.
                startDownload(url);
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Shown when write permission is missing. It cannot be dismissed without choosing, so the user
     * either requests the permission or skips the update and goes home.
     */
    private void showSdCardError() {
        new AlertDialog.Builder(this)
                .setMessage("SD卡不可用")
                .setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission();
                    }
                })
                .setNegativeButton("放弃更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(StartActivity.this, HomePageActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Matched in onRequestPermissionsResult so that results of any other request are ignored.
     */
    private final int requestCode = 202;
    private String[] permissions = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }


    /**
     * 检查版本更新
     */
    private void checkVersion() {
        // The version check is a form POST whose only parameter is the action supplied by
        // getParams.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "http://app.example/api/index.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing or wrongly typed field throws JSONException, which routes
                            // to the home screen through the handler.
                            int version = object.getInt("version");
                            apkUrl = object.getString("apk_url");
                            PackageManager packageManager = getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                // The update path is taken only when the installed code is lower.
                                // For example, installed 3 against server 4 offers the update,
                                // while 4 against 4 goes straight home.
                                if (packageInfo.versionCode < version) {
                                    // The downloaded file needs external-storage write permission,
                                    // so the permission is checked before offering the update.
                                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        showSdCardError();
                                    } else {
                                        createUpdateDialog(StartActivity.this, apkUrl).show();
                                    }
                                } else {
                                    Intent intent = new Intent(StartActivity.this, HomePageActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows a message for the Volley failure and still continues to the home screen.
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()),
                        Toast.LENGTH_SHORT).show();
                handler.sendEmptyMessage(0);
            }
        }) {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "Android_version");
                return params;
            }

        };
        // Goes through the shared, tagged queue that init created in onCreate.
        MapApplication.getInstance().addToRequestQueue(stringRequest);
    }

    Intent downloadIntent;

    public void startDownload(String downloadurl) {
        Toast.makeText(StartActivity.this, "正在下载，请稍等", Toast.LENGTH_SHORT).show();
        // The URL travels to DownLoadService as the "downloadurl" extra.
        downloadIntent = new Intent(StartActivity.this, DownLoadService.class);
        downloadIntent.putExtra("downloadurl", downloadurl);
        startService(downloadIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: it creates the request queue checkVersion uses and fills the screen size
        // the dialogs scale against.
        MapApplication.getInstance().init(this);
        setContentView(R.layout.activity_start);
        checkVersion();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Ignores results from permission requests this activity did not make with code 202.
        if (requestCode != this.requestCode) {
            return;
        }
        // Results are handled only on Android M and above. Below that this method does nothing
        // further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty result array, as when the request is interrupted, is treated the same as a
            // denial and shows the error dialog again.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                showSdCardError();
            } else {
                // Rebuilds the update dialog with the URL saved from the earlier version response.
                Dialog dialog = createUpdateDialog(StartActivity.this, apkUrl);
                dialog.show();
            }
        }
    }
}
