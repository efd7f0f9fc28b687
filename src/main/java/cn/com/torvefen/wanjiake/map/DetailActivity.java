/*
 * Shows one listing's details. onCreate records the listing id and the caller's JSON in a history
 * store, binds the views and wires the buttons, then calls loadDetail, which posts a Details
 * request and fills the banner, price, rooms, area, description, features and agent views from the
 * response. The address, propertyData and agent values are set only by that response, so the map,
 * chart and call handlers use whatever has arrived by the time they are tapped. A call first
 * checks CALL_PHONE: without it a dialog asks for the permission, and onRequestPermissionsResult
 * dials once it is granted. With no agent phone, a popup collects a name and phone number, which
 * saveContact posts.
 */
package cn.com.torvefen.wanjiake.map;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.adapter.BannerPagerAdapter;
import cn.com.torvefen.wanjiake.map.autoscrollviewpager.AutoScrollViewPager;
import cn.com.torvefen.wanjiake.map.model.Note;
import cn.com.torvefen.wanjiake.map.model.Agent;
import cn.com.torvefen.wanjiake.map.util.ListingHistoryStore;
import cn.com.torvefen.wanjiake.map.util.ErrorMessages;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;
import cn.com.torvefen.wanjiake.map.viewpagerindicator.CirclePageIndicator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity {
    private TextView callButton, mapButton, shareButton, viewButton;
    private TextView priceView, bedBathView, areaView, numberView, descriptionView, phoneView, agentNameView, agentCareerView, agentOrgView, chartView, otherTypeView, buildingTypeView, floorView;
    private TextView titleView;
    private ImageView photoImage, favoriteIcon;
    private AutoScrollViewPager photoPager;
    private CirclePageIndicator pageIndicator;
    private WebView webView;

    private BannerPagerAdapter photoAdapter;
    /**
     * Filled by loadDetail in response order, and the banner adapter is built over this same list.
     */
    private ArrayList<Note> photoList = new ArrayList<>();

    /**
     * infoId comes from the launching intent; address and propertyData stay null until the detail
     * response sets them, so the map and chart buttons pass null if tapped before it arrives.
     */
    String address,infoId,propertyData;
    private ListingHistoryStore historyStore;
    /**
     * Starts empty and takes its fields from the first Individual entry of the response; the call
     * handlers treat a null or empty phone number as having no agent phone.
     */
    private Agent agent=new Agent();

    //检测拨打电话所需权限
    private final int CALL_PERMISSION_REQUEST = 0xCC;
    /**
     * onRequestPermissionsResult reads only grantResults[0], which matches this single-entry
     * array.
     */
    private String[] permissions = new String[]{
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Builds a dialog that cannot be dismissed with back or an outside touch, so the user must
     * pick: the positive button requests CALL_PHONE again, and the negative one leaves for the
     * home page.
     */
    private void showPermissionDialog(){
        Builder builder = new Builder(DetailActivity.this);
        builder.setMessage("电话不可用");
        builder.setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestCallPermission();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancelling opens HomePageActivity and finishes this screen, so back does not
                // return to the listing.
                Intent intent = new Intent(DetailActivity.this,HomePageActivity.class);
                startActivity(intent);
                finish();
            }
        });
        builder.setCancelable(false).show();
    }

    /**
     * Shows a blocking progress dialog and posts action=Details with info_id. The dialog is
     * dismissed on both the success and the error path. Each view is filled only if its key
     * parses, so a partial response leaves some views at their layout defaults.
     */
    private void loadDetail(final String info_id) {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "加载中...");
        StringRequest request = new StringRequest(Request.Method.POST, "http://api.homelistings.example/api/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScreenUtils.logLong(response);

                try {
                    // All listing fields sit under "data"; if a required key at this level is
                    // missing, control jumps to the outer catch, and the views after it stay
                    // unfilled.
                    JSONObject data = new JSONObject(response).getJSONObject("data");

                    //房屋地址
                    address = data.getString("address");
                    // The same address is later passed as the title to the map and chart screens.
                    titleView.setText(address);

                    // Each list entry is a path; it is prefixed with the photo host and stored as
                    // Note text in photoList.
                    JSONArray photos = data.getJSONObject("photo").getJSONArray("list");
                    for (int i = 0; i < photos.length(); i++) {
                        Note note = new Note();
                        note.setText("http://photos.homelistings.example/" + photos.getString(i));
                        photoList.add(note);
                    }
                    // setLoop(false) is chained and its return value is kept as the adapter; the
                    // indicator is bound only after the pager has an adapter, and the pager then
                    // starts on the first photo.
                    photoAdapter = new BannerPagerAdapter(getApplicationContext(), photoList).setLoop(false);
                    photoPager.setAdapter(photoAdapter);
                    pageIndicator.setViewPager(photoPager);
                    photoPager.setCurrentItem(0);

                    // The label "售价" is two chars, "\n" is index 2 and "$" is index 3, so the
                    // amount starts at index 4; for Monthly_price "1200", price is "售价\n$1200"
                    // (length 9), and the red and 1.3x spans cover indices 4 to 9, which is
                    // "1200", leaving "$" unstyled.
                    String price = "售价" + "\n" + "$" + data.getString("Monthly_price");
                    SpannableString priceText = new SpannableString(price);
                    //Monthly_price
                    priceText.setSpan(new ForegroundColorSpan(Color.RED), 4, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    priceText.setSpan(new ForegroundColorSpan(0xFFBCBCBC), 3, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    priceText.setSpan(new RelativeSizeSpan(1.3f), 4, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    priceView.setText(priceText);
                    //Bedrooms
                    String rooms = "户型" + "\n" + data.getJSONObject("Building").getString("Bedrooms") + "床" + data.getJSONObject("Building").getString("BathroomTotal") + "卫";
                    SpannableString roomsText = new SpannableString(rooms);
                    ForegroundColorSpan span = new ForegroundColorSpan(0xFF4A4A4A);
                    roomsText.setSpan(new RelativeSizeSpan(1.3f), 3 + data.getJSONObject("Building").getString("Bedrooms").length(), 3 + data.getJSONObject("Building").getString("Bedrooms").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    roomsText.setSpan(new RelativeSizeSpan(1.3f), rooms.length(), rooms.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Colors the bedroom digits: from 3 to 3 + 1 = 4 in the example, which is "3".
                    roomsText.setSpan(span, 3, 3 + data.getJSONObject("Building").getString("Bedrooms").length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Colors the bath digits just before the final "卫": in the example, from 7 - 1
                    // - 1 = 5 to 6, which is "2".
                    roomsText.setSpan(new ForegroundColorSpan(0xFF4A4A4A), rooms.length() - 1 - data.getJSONObject("Building").getString("BathroomTotal").length(), rooms.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    bedBathView.setText(roomsText);
                    // Has its own try, so a missing SizeInterior leaves areaView unchanged and
                    // parsing goes on.
                    try {
                        areaView.setText("面积" + "\n" + data.getJSONObject("Building").getString("SizeInterior"));
                    } catch (JSONException e) {
                        ScreenUtils.logLong(e.toString());
                        e.printStackTrace();
                    }

                    //MLS编号
                    numberView.setText("编号:" + data.getString("MlsNumber"));

                    //房屋介绍
                    descriptionView.setText(data.getString("Description"));

                    //房产表
                    propertyData = data.getString("m_property_dtl_data_tbl");

                    //经纪人
                    JSONArray individuals = data.getJSONArray("Individual");
                    // Only the first Individual is used; an empty array leaves the agent and its
                    // views untouched. Each field has its own try, so one missing key does not
                    // stop the others.
                    if (individuals.length() > 0) {
                        JSONObject individual = individuals.getJSONObject(0);
                        try {
                            agent.setName(individual.getString("Name"));
                            agentNameView.setText(individual.getString("Name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            agent.setPosition(individual.getString("Position"));

                            agentCareerView.setText(individual.getString("Position"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            agent.setOrganizationName(individual.getJSONObject("Organization").getString("Name"));
                            agentOrgView.setText(individual.getJSONObject("Organization").getString("Name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The Logo path gets the same photo host prefix; the shared
                            // ImageLoader shows loadbg both while loading and on failure.
                            String img = "http://photos.homelistings.example/" + individual.getString("Logo");
                            agent.setLogo(img);
                            ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(photoImage,
                                    R.drawable.loadbg, R.drawable.loadbg);
                            MapApplication.getInstance().getImageLoader().get(img, imageListener);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Takes the first phone entry whose PhoneTypeId is 1 and stops there;
                            // if none matches, the agent keeps its earlier phone values and the
                            // view shows them anyway.
                            JSONArray phones = individual.getJSONArray("Phones");
                            for (int k = 0; k < phones.length(); k++) {
                                int type = phones.getJSONObject(k).getInt("PhoneTypeId");
                                if (type == 1) {
                                    agent.setPhoneNumber(phones.getJSONObject(k).getString("PhoneNumber"));
                                    agent.setAreaCode(phones.getJSONObject(k).getString("AreaCode"));
                                    break;
                                }
                            }
                            // Shows the area code and number separated by a space, while the dial
                            // URIs join them with no space.
                            phoneView.setText(agent.getAreaCode()+" "+agent.getPhoneNumber());
                        } catch (JSONException e) {
                            // Reached when Phones or a field inside it is missing; the view then
                            // shows a string resource instead of a number.
                            phoneView.setText(getResources().getString(R.string.text_phonebtn));
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Feaures_arr_str holds a JSON array as a string, so it is parsed again in
                        // each of these three blocks. Positions 0, 1 and 2 are read for Property
                        // Type, Building Type and Storeys, and each sits in its own try so that a
                        // failure blanks only that view.
                        JSONArray features = new JSONArray(data.getString("Feaures_arr_str"));
                        otherTypeView.setText(features.getJSONObject(0).getString("Property Type"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONArray features = new JSONArray(data.getString("Feaures_arr_str"));
                        buildingTypeView.setText(features.getJSONObject(1).getString("Building Type"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONArray features = new JSONArray(data.getString("Feaures_arr_str"));
                        floorView.setText(features.getJSONObject(2).getString("Storeys"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the outer catch, so the dialog closes even when parsing failed
                // partway.
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error nothing is filled in; the message comes from
                // ErrorMessages for the Volley error.
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("action", "Details");
                map.put("info_id", info_id + "");
                return map;
            }
        };
        // 10000 ms initial timeout, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the application-wide queue; Volley delivers the callbacks on the main thread,
        // so they can touch the views directly.
        MapApplication.getInstance().getRequestQueue().add(request);

    }

    /**
     * Posts action=save_contact with the name and phone; an "error" field equal to 10000 shows the
     * success string, and any other code shows the server's msg. A JSON failure only logs, but the
     * dialog still closes.
     */
    private void saveContact(final String name, final String tel) {

        final ProgressDialog dialog = ProgressDialog.show(this, null, getResources().getString(R.string.text_post));
        StringRequest request = new StringRequest(Request.Method.POST, "http://api.homelistings.example/api/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ScreenUtils.logLong(response);

                try {
                    JSONObject obj = new JSONObject(response);
                    int error = obj.getInt("error");
                    if (error == 10000) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_postok), Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = obj.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("action", "save_contact");
                map.put("user_name", name + "");
                map.put("tel", tel + "");
                Log.i("onResponse", "onResponse: "+map.toString());
                return map;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MapApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Converts dp to pixels and truncates; for example, 20 dp at density 1.5 gives 30 px.
     */
    private int dpToPx(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The result arrives in onRequestPermissionsResult under CALL_PERMISSION_REQUEST.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void requestCallPermission(){
        ActivityCompat.requestPermissions(DetailActivity.this,permissions,CALL_PERMISSION_REQUEST);
    }

    /**
     * Builds a full-screen popup for a name and phone number. OK posts them through saveContact
     * only when both are non-empty, and back dismisses the popup.
     */
    private PopupWindow createContactPopup() {
        View rootview = LayoutInflater.from(DetailActivity.this).inflate(R.layout.popupwindow_phone, null);

        final EditText editText = (EditText) rootview.findViewById(R.id.edittext);
        final EditText editText2 = (EditText) rootview.findViewById(R.id.edittext2);

        final TextView okBtn = (TextView) rootview.findViewById(R.id.btn_ok);

        final PopupWindow searchwindow = new PopupWindow(rootview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // The root view must be focusable in touch mode to receive key events, or the back-key
        // listener below would never fire.
        rootview.setFocusable(true);
        rootview.setFocusableInTouchMode(true);
        searchwindow.setFocusable(true);
        rootview.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean flag = false;
                // Consumes only the back key; every other key passes through to the popup's
                // fields.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    flag = true;
                    searchwindow.dismiss();
                }
                return flag;
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an empty string is rejected, so whitespace-only input still passes; on
                // rejection the popup stays open with a tip.
                if (editText.getText() == null || editText.getText().toString().equals("") || editText2.getText() == null || editText2.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_tip1), Toast.LENGTH_SHORT).show();
                } else {
                    saveContact(editText.getText().toString(), editText2.getText().toString());
                    searchwindow.dismiss();
                }
            }

        });
        return searchwindow;
    }

    /**
     * Records history first, then binds every view and listener, and only then calls loadDetail,
     * because its response callback writes into those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_detailactivity);

        infoId=getIntent().getStringExtra("info_id");
        historyStore=new ListingHistoryStore(getApplicationContext(),"HouseHistoryUtil");
        String listingJson=getIntent().getStringExtra("data");
        // Records an entry keyed by infoId with the caller's JSON each time the screen opens; the
        // store name is used as it stands.
        historyStore.addHistory(infoId,listingJson);

        //返回
        ImageView backButton = (ImageView) findViewById(R.id.btn_left_return);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        titleView = (TextView)findViewById(R.id.textview_title);
        RelativeLayout rootBanner = (RelativeLayout) findViewById(R.id.root_banner);
        // The banner is 5/9 of the screen width tall; for example, a width of 1080 px gives 600
        // px.
        LayoutParams lp = MapApplication.getInstance().createLayoutParams(LayoutParams.MATCH_PARENT, MapApplication.getInstance().getScreenWidth() * 5 / 9);
        rootBanner.setLayoutParams(lp);

        photoPager = (AutoScrollViewPager)findViewById(R.id.view_pager);
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

        numberView = (TextView) findViewById(R.id.text_number);
        descriptionView = (TextView) findViewById(R.id.text_des);
        agentNameView = (TextView) findViewById(R.id.text_people);
        agentCareerView = (TextView) findViewById(R.id.text_people_career);
        agentOrgView = (TextView) findViewById(R.id.text_people_des);

        priceView = (TextView) findViewById(R.id.detail_item1);
        bedBathView = (TextView) findViewById(R.id.detail_item2);
        areaView = (TextView) findViewById(R.id.detail_item3);
        chartView = (TextView) findViewById(R.id.detail_item4);

        callButton = (TextView) findViewById(R.id.bottom_btn1);
        mapButton = (TextView) findViewById(R.id.bottom_btn2);
        shareButton = (TextView) findViewById(R.id.bottom_btn3);
        viewButton = (TextView) findViewById(R.id.bottom_btn4);

        buildingTypeView = (TextView) findViewById(R.id.text_btype);
        otherTypeView = (TextView) findViewById(R.id.text_otype);
        floorView = (TextView) findViewById(R.id.text_floor);

        photoImage = (ImageView) findViewById(R.id.img_photo);
        favoriteIcon = (ImageView)findViewById(R.id.img_xin);
        phoneView = (TextView) findViewById(R.id.text_people_phone);
        //若为收藏界面，设置图片为红心
        if (getIntent().getBooleanExtra("islike",false)){
            // Set only when the caller passes islike=true; otherwise the layout's icon stays.
            favoriteIcon.setImageResource(R.drawable.heart_red);
        }

        //设置房屋详情icon
        Drawable detailDrawable = getResources().getDrawable(R.drawable.rightarrow);
        // 20 dp square, placed on the right of the chart entry with a 10 dp gap.
        detailDrawable.setBounds(0, 0, dpToPx(20), dpToPx(20));
        chartView.setCompoundDrawables(null, null, detailDrawable, null);
        chartView.setCompoundDrawablePadding(dpToPx(10));

        //底部按钮的icon
        Drawable iconDrawable = getResources().getDrawable(R.drawable.contant);
        // Multiplying before dividing keeps integer precision: at 40 px, the height is 40 * 54 /
        // 60 = 36.
        iconDrawable.setBounds(0, 0, dpToPx(20), dpToPx(20) * 54 / 60);
        callButton.setCompoundDrawables(null, iconDrawable, null, null);

        Drawable iconDrawable2 = getResources().getDrawable(R.drawable.map);
        iconDrawable2.setBounds(0, 0, dpToPx(20), dpToPx(20));
        mapButton.setCompoundDrawables(null, iconDrawable2, null, null);

        Drawable iconDrawable3 = getResources().getDrawable(R.drawable.share);
        // Width is scaled by 48/60: at 40 px this gives 32, with a height of 40.
        iconDrawable3.setBounds(0, 0, dpToPx(20) * 48 / 60, dpToPx(20));
        shareButton.setCompoundDrawables(null, iconDrawable3, null, null);

        Drawable iconDrawable4 = getResources().getDrawable(R.drawable.view);
        // Width is scaled by 54/60: at 40 px this gives 36.
        iconDrawable4.setBounds(0, 0, dpToPx(20) * 54 / 60, dpToPx(20));
        viewButton.setCompoundDrawables(null, iconDrawable4, null, null);

        //底部按钮的点击事件
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(DetailActivity.this, WebViewActivity.class);
                // Opens the map page for this listing in WebViewActivity, titled with the address
                // loaded so far.
                intent.putExtra("url", "http://api.homelistings.example/api/map.php?action=info&info_id=" + infoId);
                intent.putExtra("title",address);
                startActivity(intent);
            }
        });

        //房屋详情
        chartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(DetailActivity.this, ChartActivity.class);
                // Hands the raw m_property_dtl_data_tbl string on to ChartActivity as is.
                intent.putExtra("data", propertyData);
                intent.putExtra("title",address);
                startActivity(intent);
            }
        });

        //拨打电话
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With a number, checks CALL_PHONE: if it is missing, the dialog leads to a
                // permission request; if it is granted, the dialer opens with area code and number
                // joined. Without a number, the contact popup is shown instead.
                if (agent.getPhoneNumber() != null && !agent.getPhoneNumber().equals("")) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" +agent.getAreaCode()+agent.getPhoneNumber()));
                        startActivity(intent);
                    }
                } else {
                    PopupWindow popupWindow = createContactPopup();
                    popupWindow.showAtLocation(phoneView, Gravity.CENTER, 0, 0);
                }
            }
        });

        //拨打电话
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same flow as the phone text handler; the popup is anchored to phoneView here as
                // well.
                if (agent.getPhoneNumber() != null && !agent.getPhoneNumber().equals("")) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" +agent.getAreaCode()+agent.getPhoneNumber()));
                        startActivity(intent);
                    }
                } else {
                    PopupWindow popupWindow = createContactPopup();
                    popupWindow.showAtLocation(phoneView, Gravity.CENTER, 0, 0);
                }
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // Height is the screen width minus two 10 dp margins; for example, at 1080 px and density
        // 3 this gives 1080 - 60 = 1020 px.
        LayoutParams webLayoutParams = MapApplication.getInstance().createLayoutParams(LayoutParams.MATCH_PARENT, (MapApplication.getInstance().getScreenWidth() - dpToPx(10) * 2));
        webLayoutParams.topMargin = dpToPx(10);
        webLayoutParams.leftMargin = dpToPx(10);
        webLayoutParams.rightMargin = dpToPx(10);
        // These settings are applied before loadUrl so that the page loads with them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setLayoutParams(webLayoutParams);

        // loadDetail returns at once; the response fills the views later, while the web view loads
        // the same map page that the map button opens.
        loadDetail(infoId);

        String url_webView = "http://api.homelistings.example/api/map.php?action=info&info_id=" + infoId;
        webView.loadUrl(url_webView);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only this screen's request code, and only on API 23 or later; an empty result,
        // as when the request is interrupted, counts as denied.
        if (requestCode==CALL_PERMISSION_REQUEST && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (grantResults.length == 0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,"请开启权限",Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" +agent.getAreaCode()+agent.getPhoneNumber()));
                startActivity(intent);
            }
        }
    }
}
