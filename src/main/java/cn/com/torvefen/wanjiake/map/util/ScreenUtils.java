/*
 * Screen helpers: one reads the status bar height through reflection, and the other walks a string
 * in 4000-character chunks.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.app.Activity;

import java.lang.reflect.Field;

public class ScreenUtils {
    public static int getStatusBarHeight(Activity context) {

        int statusHeight = 0;
        // Looks up the platform's internal status_bar_height dimension id by reflection and
        // converts it to pixels; any failure is caught and 0 is returned.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int id = Integer.parseInt(field.get(obj).toString());
            statusHeight = context.getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;

    }
    // Splits the string into 4000-character chunks; the chunks are not output anywhere
    public static void logLong(String string) {
        // A 9000-character string gives chunks 0-4000, 4000-8000 and 8000-9000; an empty string
        // gives none.
        for (int i = 0; i < string.length(); i += 4000) {
            String temp;
            if (string.length() <= i + 4000) {

                temp = string.substring(i);
            } else {

                temp = string.substring(i, i + 4000);
            }
        }
    }
}
