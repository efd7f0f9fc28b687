/*
 * Holds process-wide state shared by the screens: screen pixel metrics, a Volley request queue, an
 * image loader built on that queue, and a Scale helper that converts design sizes to on-screen
 * sizes. The framework creates this object and onCreate stores it in the static instance, which
 * getInstance then returns to callers such as the list adapters and StartActivity. StartActivity
 * calls init with itself before anything else, so the metrics and scaler are filled in before
 * other screens call scaleSize or createLayoutParams. The queue and the loader are created lazily
 * when first needed and then reused.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import cn.com.torvefen.wanjiake.map.util.BitmapCache;
import cn.com.torvefen.wanjiake.map.util.Scale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class MapApplication extends Application {
    //application实例
    private static MapApplication instance = null;

    public static boolean initialized = false;

    //获得application的单例模式
    public static MapApplication getInstance() {
        if (instance == null) {
            instance = new MapApplication();
        }
        return instance;
    }

    private RequestQueue requestQueue;  //volley请求队列

    private ImageLoader imageLoader;   //volley图片加载

    private int screenWidth;        //屏幕宽度像素
    private int screenHeight;       //屏幕高度像素
    private float density;          //像素密度
    private LinearLayout.LayoutParams layoutParams;

    private Scale screenSizer;

    /**
     * Builds the scaler from the stored screen width and height if init has not already made one,
     * then delegates to it.
     */
    public int scaleSize(int size) {
        if (screenSizer == null) {
            screenSizer = new Scale(screenWidth, screenHeight);
        }
        return screenSizer.scale(size);
    }


    /**
     * Positive arguments are treated as design sizes and scaled. Zero or negative ones, such as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2), pass through unchanged. For example, (200, -2) gives
     * a scaled width and WRAP_CONTENT height. A zero in either argument falls to the last branch,
     * so (0, 50) leaves both values unscaled. Each call overwrites the shared layoutParams field.
     */
    public LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        if (width > 0 && height > 0) {
            layoutParams = new LinearLayout.LayoutParams(scaleSize(width), scaleSize(height));
        } else if (width > 0 && height < 0) {
            layoutParams = new LinearLayout.LayoutParams(scaleSize(width), height);
        } else if (width < 0 && height > 0) {
            layoutParams = new LinearLayout.LayoutParams(width, scaleSize(height));
        } else {
            layoutParams = new LinearLayout.LayoutParams(width, height);
        }
        return layoutParams;
    }
    /**
     * 获得屏幕的长度高度等数值，并创建请求队列
     */
    public void init(Activity activity) {
        // The activity's window manager supplies the real display size in pixels, which is why
        // init needs an Activity rather than the application.
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        screenWidth = metric.widthPixels;     // 屏幕宽度（像素）
        screenHeight = metric.heightPixels;   // 屏幕高度（像素）
        density = metric.density;

        // Rebuilds the scaler from the measured size, replacing any scaler scaleSize may have
        // created earlier.
        screenSizer = new Scale(screenWidth, screenHeight);
        // Building the queue from the application context keeps the long-lived queue from holding
        // a reference to the activity.
        requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
    }

    /**
     * 将请求加入到请求队列
     */
    public <T> void addToRequestQueue(Request<T> req) {
        // Every request gets the same tag, so all of them can be cancelled together through the
        // queue's tag-based cancelAll.
        req.setTag("ETApplication");
        getRequestQueue().add(req);
    }

    /**
     * 获得当前请求队列
     */
    public RequestQueue getRequestQueue() {
        // Fallback for callers reached before init created the queue.
        if (requestQueue == null) {        //如果没有请求队列，则新建一个
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Created once and shared: bitmaps are fetched through the same request queue and kept in
        // a BitmapCache across all screens.
        if (imageLoader == null) {
            BitmapCache bitmapLruCache = new BitmapCache();
            imageLoader = new ImageLoader(getRequestQueue(), bitmapLruCache);
        }
        return imageLoader;
    }

    public int getScreenWidth(){
        return screenWidth;
    }

    public int getScreenHeight(){
        return screenHeight;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes the framework-created instance for getInstance.
        instance = this;
    }

}
