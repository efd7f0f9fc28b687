/*
 * Turns a Volley failure into a localized message by choosing a string resource from the error's
 * class. A null or unrecognised error matches no instanceof check and falls through to the generic
 * text.
 */
package cn.com.torvefen.wanjiake.map.util;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import cn.com.torvefen.wanjiake.map.R;

public class ErrorMessages {
    /**
     * 按 Volley 错误类型返回提示文字。子类先判断：NoConnectionError 继承自 NetworkError。
     */
    public static String getErrorMessage(VolleyError error, Context context) {
        // Each branch only picks a resource id, and the single lookup at the end resolves it.
        int id;
        if (error instanceof TimeoutError) {
            id = R.string.error_timeout;
        } else if (error instanceof NoConnectionError) {
            id = R.string.error_no_connection;
        } else if (error instanceof AuthFailureError) {
            id = R.string.error_auth_failure;
        } else if (error instanceof ServerError) {
            id = R.string.error_server;
        } else if (error instanceof ParseError) {
            id = R.string.error_parse;
        } else if (error instanceof NetworkError) {
            id = R.string.error_network;
        } else {
            id = R.string.error_generic;
        }
        // Resources throws if an id is absent, so every id chosen above must exist in the app's
        // strings.
        return context.getResources().getString(id);
    }
}
