/*
 * Home screen that routes the user to the app's other screens. The two tabs only set selectedType.
 * When Enter is pressed, the search box sends the typed keyword to ListActivity with selectedType
 * as the "Type" extra. Four menu items and three buttons each start a fixed activity. An embedded
 * WebView loads a map page that can call back through JsBridge, which posts to handler so
 * MapActivity starts on the main thread. Back must be pressed twice within two seconds to end the
 * process.
 */
package cn.com.torvefen.wanjiake.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class HomePageActivity extends FragmentActivity {

    private TextView tabText1, tabText2,itemText1,itemText2,itemText3,itemText4;
    private ImageView tabLine1, tabLine2;
    private LinearLayout listLayout;
    private EditText searchEdit;

    private final int pageSize = 20;

    private String[] menuTitles = new String[]{"我的经纪人", "我的喜爱", "搜索存档", "浏览详情"};
    /**
     * Starts at 1, the same value the second tab sets; the first tab sets 3. It is read only when
     * Enter launches a search.
     */
    private int selectedType = 1;

    /**
     * Created during field initialisation on the main thread, so it is bound to the main looper.
     * Messages from JsBridge, whose method runs on a WebView thread, are handled here on the UI
     * thread. Any message, whatever its data, opens MapActivity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent i = new Intent(HomePageActivity.this, MapActivity.class);
            startActivity(i);
        }
    };

    /**
     * Converts dp to pixels with the screen density, truncating the float result: at density 3,
     * dpToPx(50) gives 150 and dpToPx(10) gives 30.
     */
    private int dpToPx(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Time of the last back press that only showed the hint; the start value of 0 makes the first
     * press always count as a first tap.
     */
    private long lastBackTime=0;
    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit. A press at t=10000 shows the toast and stores 10000. A
        // second press at 11500 gives 1500, not over 2000, so the activity finishes and the
        // process is killed. A second press at 12500 instead shows the toast again and restarts
        // the window.
        if(System.currentTimeMillis()-lastBackTime>2000)
        {
            Toast.makeText(getApplicationContext(),"再按一次退出程序",Toast.LENGTH_SHORT).show();
            lastBackTime=System.currentTimeMillis();
        }
        else {
            super.onBackPressed();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        listLayout = (LinearLayout) findViewById(R.id.lisLLayout);
        tabText1 = (TextView) findViewById(R.id.layout_text1);
        tabText2 = (TextView) findViewById(R.id.layout_text2);
        tabLine1 = (ImageView) findViewById(R.id.line1);
        tabLine2 = (ImageView) findViewById(R.id.line2);

        tabText1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The two tab handlers swap the text colours and the two line visibilities in
                // opposite ways, so after any tap exactly one of line1 and line2 is visible.
                tabText1.setTextColor(getResources().getColor(R.color.homepagetext1));
                tabText2.setTextColor(getResources().getColor(R.color.homepagetext2));
                tabLine1.setVisibility(View.INVISIBLE);
                tabLine2.setVisibility(View.VISIBLE);
                selectedType = 3;
            }
        });
        tabText2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                tabText1.setTextColor(getResources().getColor(R.color.homepagetext2));
                tabText2.setTextColor(getResources().getColor(R.color.homepagetext1));
                tabLine1.setVisibility(View.VISIBLE);
                tabLine2.setVisibility(View.INVISIBLE);
                selectedType = 1;
            }
        });

        searchEdit = (EditText) findViewById(R.id.edittext);
        //编辑框监听回车事件
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter starts the search, so the matching key-up does not
                // start ListActivity a second time; returning true keeps the EditText from also
                // handling the key.
                if(keyCode== KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    // getCurrentFocus can be null, so the keyboard is hidden only when some
                    // focused view can supply a window token.
                    if(getCurrentFocus()!=null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    Intent intent =new Intent(HomePageActivity.this,ListActivity.class);
                    intent.putExtra("keyword",searchEdit.getText().toString());
                    // The type travels as a string, e.g. "3" after the first tab was tapped, or
                    // "1" if no tab was touched.
                    intent.putExtra("Type",""+selectedType);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.clear_edittext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        //初始化用户菜单
        itemText1 = (TextView) findViewById(R.id.textview_item1);
        itemText2 = (TextView) findViewById(R.id.textview_item2);
        itemText3 = (TextView) findViewById(R.id.textview_item3);
        itemText4 = (TextView) findViewById(R.id.textview_item4);
        Drawable icon1 = getResources().getDrawable(R.drawable.icon_item1);
        // setCompoundDrawables draws a drawable at its bounds rather than its intrinsic size, so
        // each icon gets explicit 50dp square bounds before it is placed above its text.
        icon1.setBounds(0,0,dpToPx(50),dpToPx(50));
        itemText1.setCompoundDrawables(null,icon1, null, null);
        Drawable icon2 = getResources().getDrawable(R.drawable.icon_item2);
        icon2.setBounds(0,0,dpToPx(50),dpToPx(50));
        itemText2.setCompoundDrawables(null,icon2, null, null);
        Drawable icon3 = getResources().getDrawable(R.drawable.icon_item3);
        icon3.setBounds(0,0,dpToPx(50),dpToPx(50));
        itemText3.setCompoundDrawables(null,icon3, null, null);
        Drawable icon4 = getResources().getDrawable(R.drawable.icon_item4);
        icon4.setBounds(0,0,dpToPx(50),dpToPx(50));
        itemText4.setCompoundDrawables(null, icon4, null, null);
        itemText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,MyBrokerActivity.class);
                startActivity(intent);
            }
        });
        itemText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,MyLikeListActivity.class);
                startActivity(intent);
            }
        });
        itemText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,SearchListActivity.class);
                startActivity(intent);
            }
        });
        itemText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,HistoryListActivity.class);
                startActivity(intent);
            }
        });

        //初始化租房按钮
        TextView itemText5 = (TextView) findViewById(R.id.renthouse_item1);
        TextView itemText6 = (TextView) findViewById(R.id.renthouse_item2);
        TextView itemText7 = (TextView) findViewById(R.id.renthouse_item3);
        // One LayoutParams instance is shared by all three buttons, so a later change to it
        // affects all of them; its size and left margin come from MapApplication's
        // createLayoutParams and scaleSize.
        LinearLayout.LayoutParams parentLayoutParam=MapApplication.getInstance().createLayoutParams(222, 178);
        parentLayoutParam.leftMargin=MapApplication.getInstance().scaleSize(21);
        itemText5.setLayoutParams(parentLayoutParam);
        itemText6.setLayoutParams(parentLayoutParam);
        itemText7.setLayoutParams(parentLayoutParam);

        itemText5.setPadding(0,0,0,MapApplication.getInstance().scaleSize(20));
        itemText6.setPadding(0,0,0,MapApplication.getInstance().scaleSize(20));
        itemText7.setPadding(0,0,0,MapApplication.getInstance().scaleSize(20));

        itemText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,MapActivity.class);
                startActivity(intent);
            }
        });
        itemText6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,ListActivity.class);
                startActivity(intent);
            }
        });
        itemText7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(HomePageActivity.this,BrokerActivity.class);
                startActivity(intent);
            }
        });

        /**
         *
         * 初始化Webview
         * */
        WebView webView = (WebView) findViewById(R.id.webView);
        // 获取控件尺寸
        LinearLayout.LayoutParams params = MapApplication.getInstance().createLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                MapApplication.getInstance().getScreenWidth() - dpToPx(10) * 2);
        // The height is the screen width minus two 10dp margins, and the width fills the parent
        // less the same margins. If the parent spans the screen, the view is square: on a 1080 px
        // screen at density 3 both sides come to 1020 px.
        params.topMargin = dpToPx(10);
        params.leftMargin = dpToPx(10);
        params.rightMargin = dpToPx(10);
        webView.setLayoutParams(params);
        // JavaScript must be enabled for the page to call the bridge registered below as myObj;
        // only methods marked @JavascriptInterface are reachable from the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(getApplicationContext()), "myObj");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        // 加载需要显示的网页
        webView.loadUrl("http://api.example/api//map.php");

        // Tapping the WebView also opens MapActivity, the same screen the page can open through
        // JsBridge.
        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HomePageActivity.this, MapActivity.class);
                startActivity(i);
            }
        });
    }

    //接收H5传的数据
    public class JsBridge {
        Context context;
        public JsBridge(Context context) {
            this.context = context;
        }
        /**
         * Runs on a WebView background thread, so it does not start the activity itself; it sends
         * an empty-bundle message to handler, which opens MapActivity on the main thread.
         */
        @JavascriptInterface
        public void funFromAndroid(String str) {
            Message msg  = handler.obtainMessage();
            Bundle b = new Bundle();
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
