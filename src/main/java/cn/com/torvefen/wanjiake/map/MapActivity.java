/*
 * Shows a map page in a WebView whose script passes a key back through a JavaScript bridge, and
 * uses that key for paged POST requests whose listings fill one shared list shown in a half-height
 * and a full-height bottom popup. A right-side sliding menu holds search filters: deal type, house
 * type, bed and bath counts, a price range and a start/end date range, picked through grid popups
 * and date dialogs and kept in fields. The menu's right button sends those fields to ListActivity
 * as extras, and the edit popup saves them by name as a JSON string through SavedSearchStore.
 * Favorites toggled in any row are saved through FavoriteStore and shown in both list adapters.
 * onCreate builds the popups before the WebView loads, since the bridge's handler uses the list
 * adapter and the list popup.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.adapter.HouseTypeAdapter;
import cn.com.torvefen.wanjiake.map.adapter.NumberAdapter;
import cn.com.torvefen.wanjiake.map.menu.Side;
import cn.com.torvefen.wanjiake.map.menu.SlidingMenu;
import cn.com.torvefen.wanjiake.map.model.Listing;
import cn.com.torvefen.wanjiake.map.util.ErrorMessages;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;
import cn.com.torvefen.wanjiake.map.util.SavedSearchStore;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;
import cn.com.torvefen.wanjiake.map.view.MyGridView;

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

public class MapActivity extends FragmentActivity {
    private SlidingMenu menuDrawer;
    /**
     * Bed, bath and edit popups are built once in onCreate and reused; the house-type popup is
     * rebuilt on every tap by createTypePopup.
     */
    private PopupWindow listPopup,mapListPopup,bedPopup,bathPopup,editPopup;
    private ImageView mapButton,listArrow,mapArrow;
    private TextView leftBottomButton,rightBottomButton,startDateView,endDateView,typeView;
    private FavoriteStore likeHistory;
    private TextView bedView,bathView;
    private EditText priceMinEdit,priceMaxEdit;
    ListView listView;
    ListAdapter listAdapter,mapListAdapter;
    WebView webView;
    /**
     * One list shared by both ListAdapter instances, so a change to it shows in both popups once
     * each adapter is notified; handleMessage clears it and loadList appends to it.
     */
    ArrayList<Listing> items = new ArrayList<Listing>();
    HouseTypeAdapter typeAdapter;
    /**
     * Indexed by typeAdapter.selectedIndex to get the "Type" value sent to ListActivity and
     * written into saved searches.
     */
    private String typeNames[] ={"House","Row / Townhouse","Apartment","Duplex","Triplex","Fourplex","Garden Home","Mobile Home","Manufactured Home/Mobile","Special Purpose","Residential Commercial Mix","Other","Manufactured Home","Commercial Apartment"};
    /**
     * Next page number to request; loadList sends it and increments it only after a response
     * parses, and handleMessage resets it to 1 for a new key.
     */
    int page = 1;
    /**
     * Server-reported total for the current key, from "data_count"; getView compares it with
     * items.size() to decide whether another page exists.
     */
    int totalCount = 0;
    /**
     * Set while a request is in flight so getView does not start a second request for the same
     * page; both the success and error callbacks clear it.
     */
    boolean loading = false;
    /**
     * Bed and bath counts chosen in the grid popups; 0 until a cell is picked, and sent as-is to
     * ListActivity and saved searches.
     */
    int bedNumbers = 0;
    int bathNumbers = 0;
    /**
     * Toggled between 1 and 3 by the deal-type label and passed as the "Type" extra when searching
     * by keyword.
     */
    int dealType = 3;
    /**
     * Start date seeds the start picker; the month is kept 1-based, so it is lowered by one before
     * being handed to DatePickerDialog.
     */
    int startYear = 2000;
    int startMonth = 1;
    int startDay = 1;
    /**
     * End date fields stay 0 until the user picks an end date, so the first end picker opens from
     * these zero values.
     */
    int endYear;
    int endMonth;
    int endDay;
    /**
     * Key last received from the web page; getView reuses it to fetch further pages of the same
     * result.
     */
    String listKey = "";
    // Logs the text in chunks of 4000 characters
    public static void logLong(String str) {
        // Steps through the text 4000 characters at a time; for a 9000-character response it logs
        // ranges 0–4000, 4000–8000 and 8000–9000, the last through the shorter substring branch.
        for (int i = 0; i < str.length(); i += 4 * 1000) {
            if (str.length() <= i + 4 * 1000) {
                Log.i("onResponse",str.substring(i));
            } else {
                Log.i("onResponse",str.substring(i, i + 4 * 1000));
            }
        }
    }
    /**
     * Built as a field initializer, so it is bound to the main thread's Looper; bridge calls from
     * the WebView's JavaScript thread are posted here so the list and adapter are only touched on
     * the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
                    // A new key starts a fresh result: rows are dropped and the adapter told
                    // before paging restarts at 1, so old and new listings never mix.
                    items.clear();
                    listAdapter.notifyDataSetChanged();
                    page = 1;
                    listKey = bundle.getString("id");
                    loadList(listKey);
        }
    };
    /**
     * Registered on the WebView as "myObj" in onCreate; the page's script calls funFromAndroid
     * with a key to request listings for it.
     */
    public class JsBridge {
        Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Runs off the main thread, so it only wraps the key in a Bundle under "id" and hands it
         * to the handler instead of calling loadList directly.
         */
        @JavascriptInterface
        public void funFromAndroid(String key) {
            Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("id", key);
                msg.setData(bundle);
                handler.sendMessage(msg);

        }
    }
    /**
     * Row adapter for both list popups; each row shows address, number, size or bed/bath counts,
     * price, a photo and a favorite heart, and the last visible row triggers loading of the next
     * page.
     */
    private class ListAdapter extends BaseAdapter {
        private ArrayList<Listing> items;
        private Activity activity;

        public ListAdapter(Activity activity, ArrayList<Listing> items) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // ViewHolder pattern: a new row inflates the layout and caches its child views in the
            // tag, while a recycled row reuses them, so findViewById runs once per row view.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.layout_item_list, null);
                holder.addressView = (TextView) convertView.findViewById(R.id.textview_addr);
                holder.areaView = (TextView)convertView.findViewById(R.id.textview_lo);
                holder.numberView = (TextView) convertView.findViewById(R.id.textview_la);
                holder.priceView = (TextView) convertView.findViewById(R.id.text_price);
                holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.favoriteView = (ImageView) convertView.findViewById(R.id.img_xin);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addressView.setText(items.get(position).getAddress());
            holder.numberView.setText("编号:" + items.get(position).getMlsNumber());
            // Shows interior size when the listing has a non-empty value, otherwise falls back to
            // bed and bath counts; listings parsed without a size keep null and take the fallback.
            if (items.get(position).getInteriorSize()!=null && !items.get(position).getInteriorSize().equals("")){
                holder.areaView.setText("面积:"+items.get(position).getInteriorSize());
            }else
            holder.areaView.setText("床位:" + items.get(position).getBedrooms() + " 卫浴:" + items.get(position).getBathrooms());
            holder.priceView.setText("$" + items.get(position).getPrice());
            // The heart must be set in both branches because recycled rows keep whatever image the
            // previous listing left.
            if(items.get(position).isFavorite()){
                holder.favoriteView.setImageResource(R.drawable.heart_red);
            }else{
                holder.favoriteView.setImageResource(R.drawable.heart_black);
            }
            // Toggles the listing's favorite flag and mirrors it into FavoriteStore by info id,
            // storing the raw JSON on add, then refreshes both adapters because they render the
            // same items.
            holder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.get(position).setFavorite(!items.get(position).isFavorite());
                    if(items.get(position).isFavorite()){
                        likeHistory.addFavorite(items.get(position).getInfoId(),items.get(position).getJson());
                    }else{
                        likeHistory.removeFavorite(items.get(position).getInfoId());
                    }
                    if(listAdapter!=null){
                        listAdapter.notifyDataSetChanged();
                    }
                    if(mapListAdapter!=null){
                        mapListAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Volley's ImageLoader shows loadbg while loading and on failure, and binds the result
            // to this row's ImageView.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photoView,
                    R.drawable.loadbg, R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(items.get(position).getPhoto(), listener);
            // Load the next page when the last row is shown and none is loading
            if(position==items.size()-1&&totalCount>items.size()&&!loading){
                loadList(listKey);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView addressView, numberView,areaView,priceView;
            ImageView photoView,favoriteView;
        }
    }
    /**
     * POSTs the key and current page, appends the parsed listings to items, advances page, and
     * shows the half-height list popup; the loading flag guards against overlapping calls from
     * getView.
     */
    private void loadList(final String key){
        loading = true;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://listings.example/api/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        logLong(response);
                        // Cleared before parsing so a parse failure still lets a later scroll
                        // request the page again.
                        loading = false;
                        try {
                            JSONObject object = new JSONObject(response);
                            totalCount = object.getInt("data_count");
                            JSONArray array = object.getJSONArray("data");
                            // Info id, coordinates, address, photo, number and price are read with
                            // getString/getDouble, so a listing missing any of them throws and
                            // ends the loop in the outer catch; listings added before it stay in
                            // items.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Listing listing = new Listing();
                                listing.setJson(obj.toString());
                                listing.setInfoId(obj.getString("info_id"));
                                // Favorite state comes from the local store, so a listing
                                // favorited earlier shows a red heart on arrival.
                                listing.setFavorite(likeHistory.contains(listing.getInfoId()));
                                listing.setLatitude((float)obj.getDouble("Latitude"));
                                listing.setLongitude((float)obj.getDouble("Longitude"));
                                listing.setAddress(obj.getString("Address"));
                                listing.setPhoto("http://photos.example/"+obj.getString("Photo"));
                                listing.setMlsNumber(obj.getString("MlsNumber"));
                                listing.setPrice(obj.getString("Price"));
                                // Bathrooms, bedrooms and interior size are each read in their own
                                // try, so a listing missing one of them is still added with that
                                // field left unset.
                                try {
                                    listing.setBathrooms(obj.getString("BathroomTotal"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    listing.setBedrooms(obj.getString("Bedrooms"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    listing.setInteriorSize(obj.getString("SizeInterior"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                items.add(listing);
                            }
                            listAdapter.notifyDataSetChanged();
                            mapListAdapter.notifyDataSetChanged();
                            // Incremented only after a full parse, so the next call asks for the
                            // following page and a failed parse retries the same one.
                            page++;
                            listPopup.setAnimationStyle(R.style.PopupAnimation);
                            // Re-shown after every page, bringing the half-height list up at the
                            // bottom of the sliding menu's root view.
                            listPopup.showAtLocation(menuDrawer, Gravity.BOTTOM, 0, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),"解析错误",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error,getApplicationContext()), Toast.LENGTH_SHORT).show();
                Log.i("onResponse", "VolleyError: " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "key_LL_List");
                params.put("LL_key", "" + key);
                params.put("pages", "" + page);
                params.put("page_size", "20");
                params.put("sort_order","update_time");
                params.put("sort_by","1");
                Log.i("onResponse", "onResponse: " + params.toString());
                return params;
            }
        };
        // 10-second timeout, one retry and a backoff multiplier of 1, so the retry keeps the same
        // 10-second timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        MapApplication.getInstance().getRequestQueue().add(stringRequest);
    }
    /**
     * Converts dp to pixels with the device's display metrics; at a density of 2.0, 18 dp becomes
     * 36 px.
     */
    private int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,getResources().getDisplayMetrics());
    }
    /**
     * Builds the half-height list popup over the shared items; its arrow switches to the
     * full-height popup, and its cancel icon and the back key close it.
     */
    private void initListPopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.menu_bottom,null);
        listAdapter = new ListAdapter(this,items);
        ImageView cancelImg = (ImageView)view.findViewById(R.id.icon_cancel);
        listArrow = (ImageView)view.findViewById(R.id.imageView_arrow);
        listView = (ListView)view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Opens DetailActivity with the row's info id, favorite flag and raw JSON, so the detail
        // screen needs no new request.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MapActivity.this, DetailActivity.class);
                intent.putExtra("info_id", items.get(position).getInfoId());
                intent.putExtra("islike", items.get(position).isFavorite());
                intent.putExtra("data", items.get(position).getJson());
                startActivity(intent);
            }
        });
        listArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapListPopup.setAnimationStyle(R.style.PopupAnimation2);
                mapListPopup.showAtLocation(menuDrawer, Gravity.BOTTOM, 0, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mapArrow!=null) {
                            mapArrow.setImageResource(R.drawable.chevron);
                        }
                    }
                }, 2000);
                listPopup.dismiss();
            }
        });
        listView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Returning false means the list declines drag events.
                return false;
            }
        });
        // Full screen width and half of the height left below the status bar.
        listPopup = new PopupWindow(view, MapApplication.getInstance().getScreenWidth(), (MapApplication.getInstance().getScreenHeight()- ScreenUtils.getStatusBarHeight(this))/2, false);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        listPopup.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Both key-down and key-up of back are consumed, so back closes the popup instead
                // of reaching the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    listPopup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPopup.dismiss();
            }
        });
    }
    /**
     * Builds the full-height variant of the list popup; it must run before any arrow tap in the
     * half-height popup, which shows mapListPopup without a null check.
     */
    private void initMapListPopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.menu_bottom,null);
        mapListAdapter = new ListAdapter(this,items);
        ImageView cancelImg = (ImageView)view.findViewById(R.id.icon_cancel);
        mapArrow = (ImageView)view.findViewById(R.id.imageView_arrow);
        ListView mapListView = (ListView)view.findViewById(R.id.listView);
        mapListView.setAdapter(listAdapter);
        mapListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MapActivity.this, DetailActivity.class);
                intent.putExtra("info_id", items.get(position).getInfoId());
                intent.putExtra("islike", items.get(position).isFavorite());
                intent.putExtra("data", items.get(position).getJson());
                startActivity(intent);
            }
        });

        // Full screen width and the whole height below the status bar.
        mapListPopup = new PopupWindow(view, MapApplication.getInstance().getScreenWidth(), (MapApplication.getInstance().getScreenHeight()- ScreenUtils.getStatusBarHeight(this)), true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        mapListPopup.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    mapListPopup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mapArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the full-height popup returns the arrow to the disclosure icon after
                // 2000 ms; the null check guards the delayed run.
                mapListPopup.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mapArrow!=null) {
                            mapArrow.setImageResource(R.drawable.disclosure_indicator);
                        }
                    }
                }, 2000);
            }
        });
        cancelImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapListPopup.dismiss();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mapArrow!=null) {
                            mapArrow.setImageResource(R.drawable.disclosure_indicator);
                        }
                    }
                }, 2000);
            }
        });
    }
    /**
     * Builds the bedroom-count grid popup; a tap maps the grid position to a count in bedNumbers,
     * marks the cell as selected, closes the popup and shows the cell's label in bedView.
     */
    private void initBedPopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_bed,null);
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText("卧室数量");
        MyGridView grid = (MyGridView)view.findViewById(R.id.gridView);
            final NumberAdapter numberAdapter = new NumberAdapter(this);
            grid.setAdapter(numberAdapter);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid positions do not map to counts in order: position 2 stores 6, position
                    // 3 stores 2 and position 10 stores 10, so changing the cell order in
                    // NumberAdapter needs this table updated too.
                    switch (position){
                        case 0:
                            bedNumbers = 0;
                            break;
                        case 1:
                            bedNumbers = 1;
                            break;
                        case 2:
                            bedNumbers = 6;
                            break;
                        case 3:
                            bedNumbers = 2;
                            break;
                        case 4:
                            bedNumbers = 7;
                            break;
                        case 5:
                            bedNumbers = 3;
                            break;
                        case 6:
                            bedNumbers = 8;
                            break;
                        case 7:
                            bedNumbers = 4;
                            break;
                        case 8:
                            bedNumbers = 9;
                            break;
                        case 9:
                            bedNumbers = 5;
                            break;
                        case 10:
                            bedNumbers = 10;
                            break;
                        default:
                            break;
                    }
                    // Recording selectedIndex and notifying lets the adapter mark the chosen cell
                    // the next time the popup opens.
                    numberAdapter.selectedIndex = position;
                    numberAdapter.notifyDataSetChanged();
                    bedPopup.dismiss();
                    bedView.setText(numberAdapter.numbers[position]);
                }
            });
        // Three quarters of the screen width, the same size as the sliding menu set in onCreate,
        // and shown at bottom-right over it.
        bedPopup = new PopupWindow(view, MapApplication.getInstance().getScreenWidth()*3/4, (MapApplication.getInstance().getScreenHeight()- ScreenUtils.getStatusBarHeight(this)), true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        bedPopup.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    bedPopup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    /**
     * Same grid popup as the bedroom one, with its own NumberAdapter, writing into bathNumbers and
     * bathView.
     */
    private void initBathPopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_bed,null);
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText("浴室数量");
        MyGridView grid = (MyGridView)view.findViewById(R.id.gridView);
        final NumberAdapter numberAdapter = new NumberAdapter(this);
        grid.setAdapter(numberAdapter);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same position-to-count table as the bedroom grid, for example position
                // 4 stores 7.
                switch (position){
                    case 0:
                        bathNumbers = 0;
                        break;
                    case 1:
                        bathNumbers = 1;
                        break;
                    case 2:
                        bathNumbers = 6;
                        break;
                    case 3:
                        bathNumbers = 2;
                        break;
                    case 4:
                        bathNumbers = 7;
                        break;
                    case 5:
                        bathNumbers = 3;
                        break;
                    case 6:
                        bathNumbers = 8;
                        break;
                    case 7:
                        bathNumbers = 4;
                        break;
                    case 8:
                        bathNumbers = 9;
                        break;
                    case 9:
                        bathNumbers = 5;
                        break;
                    case 10:
                        bathNumbers = 10;
                        break;
                    default:
                        break;
                }
                numberAdapter.selectedIndex = position;
                numberAdapter.notifyDataSetChanged();
                bathPopup.dismiss();
                bathView.setText(numberAdapter.numbers[position]);
            }
        });
        bathPopup = new PopupWindow(view, MapApplication.getInstance().getScreenWidth()*3/4, (MapApplication.getInstance().getScreenHeight()- ScreenUtils.getStatusBarHeight(this)), true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        bathPopup.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    bathPopup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

    }
    /**
     * Builds a new popup each call but binds it to the shared typeAdapter, so the chosen type
     * survives between openings through typeAdapter.selectedIndex.
     */
    private PopupWindow createTypePopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_bed,null);
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(getResources().getString(R.string.mapleft_text16));
        MyGridView grid = (MyGridView)view.findViewById(R.id.gridView);
        grid.setAdapter(typeAdapter);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        final PopupWindow popupWindow = new PopupWindow(view, MapApplication.getInstance().getScreenWidth()*3/4, (MapApplication.getInstance().getScreenHeight()- ScreenUtils.getStatusBarHeight(this)), true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        popupWindow.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    popupWindow.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedIndex stays -1 until a type is chosen; callers treat -1 as no type and
                // send an empty string.
                typeAdapter.selectedIndex = position;
                typeAdapter.notifyDataSetChanged();
                popupWindow.dismiss();
                typeView.setText(typeAdapter.types[position]);
            }
        });
        return popupWindow;
    }
    // True when the end date is on or after the start date
    private boolean isRangeValid(){
        // Compares year, then month, then day; example: start 2000-1-1 with end year 2000, month
        // 1, day 1 passes through the day check, while any earlier end year fails at once.
        if(endYear>startYear) return true;
        if(endYear==startYear) {
            if(endMonth>startMonth)return true;
            if(endMonth==startMonth){
                if(endDay>=startDay) return true;
                else return false;
            }
            else return false;
        }
        else return false;
    }
    /**
     * Builds the full-screen popup that names and saves the current filters; the save happens only
     * when the name field is not empty.
     */
    private void initEditPopup(){
        View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_edit,null);
        TextView okView = (TextView)view.findViewById(R.id.btn_ok);
        final EditText editText = (EditText)view.findViewById(R.id.edittext);
        // -1 is MATCH_PARENT, so the popup covers the whole window.
        editPopup = new PopupWindow(view, -1, -1, true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        editPopup.setFocusable(true);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    editPopup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name skips saving, yet the popup is still dismissed below.
                if(editText.getText()!=null&&!editText.getText().toString().equals("")){
                    String  Type="";
                    // Unset prices and unset date years are saved as -1; months and days are
                    // always written with whatever values the fields hold.
                    int price_min=-1;
                    int	 price_max=-1;
                    if(typeAdapter.selectedIndex>-1)
                        Type = typeNames[typeAdapter.selectedIndex];
                    // A non-empty price field must hold text Integer.parseInt accepts, or the
                    // click throws NumberFormatException.
                    if(priceMinEdit.getText().toString()!=null&&!priceMinEdit.getText().toString().equals(""))
                        price_min = Integer.parseInt(priceMinEdit.getText().toString());
                    if(priceMaxEdit.getText().toString()!=null&&!priceMaxEdit.getText().toString().equals(""))
                        price_max = Integer.parseInt(priceMaxEdit.getText().toString());
                    if(startDateView.getText()!=null&&!startDateView.getText().toString().equals(""))
                        formatStartDate();
                    if(endDateView.getText()!=null&&!endDateView.getText().toString().equals(""))
                        formatEndDate();
                    int maxYear = endYear;
                    int minYear = startYear;
                    if(startDateView.getText()==null||startDateView.getText().toString().equals("")){
                        minYear = -1;
                    }
                    if(endDateView.getText()==null||endDateView.getText().toString().equals("")){
                        maxYear = -1;
                    }
                    // Saved under the name typed by the user; the JSON is built by string
                    // concatenation with every value quoted, including the numbers and the save
                    // time in milliseconds.
                    SavedSearchStore savedSearchStore = new SavedSearchStore(MapActivity.this,"SearchHistory");
                    String json = "{\"Type\":\""+Type+"\",\"bedNumbers\":\""+bedNumbers+"\",\"bathsNumbers\":\""+bathNumbers+"\",\"price_min\":\""+price_min+"\",\"price_max\":\""+price_max+"\",\"maxYear\":\""+maxYear+"\",\"maxMonth\":\""+endMonth+"\",\"savetime\":\""+System.currentTimeMillis()+"\",\"maxDay\":\""+endDay+"\",\"minYear\":\""+minYear+"\",\"minMonth\":\""+startMonth+"\",\"minDay\":\""+startDay+"\"}";
                    savedSearchStore.put(editText.getText().toString(),json);
                }
                editPopup.dismiss();
            }
        });
    }
    /**
     * Builds yyyyMMdd by zero-padding month and day; month 3 and day 7 become "03" and "07" after
     * the year.
     */
    String formatStartDate(){
        String date = startYear+"";
        if(startMonth<10){
            date += "0";
        }
        date += startMonth;
        if(startDay<10){
            date+= "0";
        }
        return date+startDay;
    }
    /**
     * Same yyyyMMdd format for the end date; with never-picked end fields the result is "000" from
     * the zero year, month and day.
     */
    String formatEndDate(){
        String date = endYear+"";
        if(endMonth<10){
            date += "0";
        }
        date += endMonth;
        if(endDay<10){
            date+= "0";
        }
        return date+endDay;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        likeHistory = new FavoriteStore(getApplicationContext(),"LikeHistory");

        // Overlay menu opening from the right; its width below is three quarters of the screen,
        // matching the filter popups.
        menuDrawer =SlidingMenu.create(this, SlidingMenu.Mode.OVERLAY, Side.RIGHT);

        menuDrawer.setTouchMode(1);
        menuDrawer.setMenuView(R.layout.layout_mapleft);
        menuDrawer.setMenuSize(MapApplication.getInstance().getScreenWidth()*3/4);
        menuDrawer.setContentView(R.layout.activity_map);
        initListPopup();
        initMapListPopup();
        initBedPopup();
        initBathPopup();
        initEditPopup();
        webView = (WebView)findViewById(R.id.webView);
        // JavaScript is enabled so the map page can run and call the bridge exposed as "myObj".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(getApplicationContext()), "myObj");
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("http://listings.example/api/map.php");
        ImageView backView = (ImageView)findViewById(R.id.btn_left);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mapButton = (ImageView) findViewById(R.id.map_btn);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDrawer.toggle();
            }
        });
        final TextView dealTypeView = (TextView) findViewById(R.id.textview_type);
        dealTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between deal types 1 and 3 and relabels the view to match.
                if(dealType ==1){
                    dealType = 3;
                    dealTypeView.setText("房屋出租");
                }else{
                    dealType = 1;
                    dealTypeView.setText("房屋出售");
                }
            }
        });
        Drawable drawable = getResources().getDrawable(R.drawable.chevron);
        // setCompoundDrawables needs explicit bounds, so the chevron is sized 18×10 dp before
        // being attached to the right side.
        drawable.setBounds(0,0,dpToPx(18),dpToPx(10));
        dealTypeView.setCompoundDrawables(null,null,drawable,null);
        dealTypeView.setCompoundDrawablePadding(dpToPx(10));
        final EditText searchEdit = (EditText) findViewById(R.id.edittext_search);
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-down of Enter so one press starts one search; the key-up
                // returns false.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The keyboard is hidden first, and only when some view holds focus, since its
                    // window token is needed.
                    if(getCurrentFocus()!=null)
                        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(MapActivity.this.getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    Intent intent = new Intent(MapActivity.this,ListActivity.class);
                    intent.putExtra("keyword",searchEdit.getText().toString());
                    intent.putExtra("Type",""+dealType);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        ImageView clearImg = (ImageView)findViewById(R.id.clear_edittext);
        clearImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });
        priceMinEdit = (EditText)findViewById(R.id.edittext_pricemin);
        priceMaxEdit = (EditText)findViewById(R.id.edittext_pricemax);
        rightBottomButton = (TextView) findViewById(R.id.mapleft_bottombtn_right);
        // Sends every filter to ListActivity: type and counts are always included, while prices
        // and dates are added only when their fields are non-empty.
        rightBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MapActivity.this, ListActivity.class);
                if(typeAdapter.selectedIndex>-1)
                    intent.putExtra("Type", typeNames[typeAdapter.selectedIndex]);
                else
                    intent.putExtra("Type", "");
                intent.putExtra("bedNumbers", bedNumbers);
                intent.putExtra("bathsNumbers", bathNumbers);
                if(priceMinEdit.getText().toString()!=null&&!priceMinEdit.getText().toString().equals(""))
                    intent.putExtra("price_min",Integer.parseInt(priceMinEdit.getText().toString()));

                if(priceMaxEdit.getText().toString()!=null&&!priceMaxEdit.getText().toString().equals(""))
                    intent.putExtra("price_max",Integer.parseInt(priceMaxEdit.getText().toString()));

                // Dates go as yyyyMMdd strings from formatStartDate and formatEndDate, not as the
                // displayed y-m-d text.
                if(startDateView.getText()!=null&&!startDateView.getText().toString().equals(""))
                    intent.putExtra("start_time",formatStartDate());

                if(endDateView.getText()!=null&&!endDateView.getText().toString().equals(""))
                    intent.putExtra("end_time",formatEndDate());

                startActivity(intent);
            }
        });
        leftBottomButton = (TextView) findViewById(R.id.mapleft_bottombtn_left);
        leftBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPopup.showAtLocation(menuDrawer, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }
        });
        startDateView = (TextView)findViewById(R.id.edittext_date1);
        endDateView = (TextView)findViewById(R.id.edittext_date2);
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is seeded with the stored date, lowering the month by one because
                // DatePicker months count from 0.
                new DatePickerDialog(MapActivity.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        startYear = year;
                        // Stored 1-based, so the shown text and yyyyMMdd strings use calendar
                        // month numbers.
                        startMonth = monthOfYear+1;
                        startDay = dayOfMonth;
                        startDateView.setText(new StringBuffer().append(startYear).append("-")
                                .append(startMonth).append("-")
                                .append(startDay));

                    }

                },startYear,startMonth-1,	    startDay
                ).show();

            }
        });
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(MapActivity.this,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // The previous end date is kept so an end date before the start date can
                        // be rolled back without touching the view.
                        int oldYear = endYear;
                        int oldMonth = endMonth;
                        int oldDay = endDay;
                        endYear = year;
                        endMonth = monthOfYear+1;
                        endDay = dayOfMonth;
                        // Keep the previous end date if the picked one is before the start date
                        if(!isRangeValid()){
                            endYear = oldYear;
                            endMonth = oldMonth;
                            endDay = oldDay;
                            return;
                        }
                        endDateView.setText(new StringBuffer().append(endYear).append("-")
                                .append(endMonth).append("-")
                                .append(endDay));


                    }

                },endYear,endMonth-1,	    endDay
                ).show();

            }
        });
        typeView = (TextView) findViewById(R.id.textview_t);
        // Created after the popups are built; it is only read from click listeners, which run
        // after onCreate has set it.
        typeAdapter = new HouseTypeAdapter(this);
        bedView = (TextView) findViewById(R.id.textview_bed);
        bathView = (TextView) findViewById(R.id.textview_baths);
        // One drawable is shared by the three filter labels, sized once to 15×9 dp.
        Drawable drawable1 = getResources().getDrawable(R.drawable.chevron);
        drawable1.setBounds(0,0,dpToPx(15),dpToPx(9));
        bedView.setCompoundDrawables(null,null,drawable1,null);
        bathView.setCompoundDrawables(null,null,drawable1,null);
        typeView.setCompoundDrawables(null,null,drawable1,null);
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup is built on each tap; the selection carries over through
                // typeAdapter.
                createTypePopup().showAtLocation(menuDrawer, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }
        });
        bedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bedPopup.showAtLocation(menuDrawer, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }
        });
        bathView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bathPopup.showAtLocation(menuDrawer, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed so these popups are not left attached to the destroyed activity's window; the
        // null checks cover an onCreate that never reached them.
        if(listPopup!=null){
            listPopup.dismiss();
        }
        if(mapListPopup!=null){
            mapListPopup.dismiss();
        }
        super.onDestroy();
    }
}
