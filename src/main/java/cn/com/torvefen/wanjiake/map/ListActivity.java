/*
 * Shows property listings from a listings API as two paged lists, one per tab, with sorting,
 * keyword search and favourites. Each tab has its own list, adapter, page counter and result
 * count. fetchListings1 or fetchListings2 fills a tab by posting the current filters and appending
 * the parsed rows. priceType marks the active tab (1 or 3) and sends sort reloads and paging to
 * the matching fetch method. The loading flag is shared by both tabs, and the adapter's getView
 * asks for the next page when the last row is drawn. onCreate reads the filters from intent extras
 * and loads the first tab once the views and adapters exist.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.model.Listing;
import cn.com.torvefen.wanjiake.map.util.ErrorMessages;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;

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

/**
 * Screen holding two tabs of listings. Tab one is paired with priceType 1 and items1, adapter1,
 * page1 and resultCount1; tab two with priceType 3 and the matching "2" fields.
 */
public class ListActivity extends FragmentActivity {

    /**
     * Total row counts reported by the server in data_count, one per tab. They stay 0 until a
     * response with at least one row arrives, and the adapter compares them with the loaded size
     * to decide whether more pages exist.
     */
    private int resultCount1;
    private int resultCount2;
    private TextView countText;

    /**
     * Persistent favourite store keyed by info_id. It is read when rows are parsed and written
     * when a heart icon is tapped.
     */
    private FavoriteStore likeHistoryStore;

    ListView listView1;
    ListView listView2;

    ListItemAdapter adapter1;
    ListItemAdapter adapter2;

    private TextView sortLabel;
    private TextView tab1Text;
    private TextView tab2Text;
    private ImageView tabLine1;
    private ImageView tabLine2;

    /**
     * Backing lists shared by reference with the adapters, so changing them and then calling
     * notifyDataSetChanged refreshes the list views.
     */
    ArrayList<Listing> items1 = new ArrayList<>();
    ArrayList<Listing> items2 = new ArrayList<>();

    String startTime;
    String endTime;

    /**
     * Active tab: 1 for the first tab, 3 for the second. It is sent as price_type and chooses
     * which fetch method runs.
     */
    private int priceType = 1;
    /**
     * Next page to request for each tab. Each starts at 1, rises by one after each parsed response
     * and is reset to 1 when the sort order changes.
     */
    private int page1 = 1;
    private int page2 = 1;
    /**
     * Sort direction sent as sort_by. The sort label toggles it between 1 and -1.
     */
    private int sortOrder = 1;
    /**
     * Set while any page request is in flight, for either tab. getView checks it so that drawing
     * the last row again does not queue a duplicate request.
     */
    private boolean loading = false;

    String type;
    String keyword;

    /**
     * Bed and bath filters; 0 means no filter and leaves the parameter out of the request.
     */
    private int bedsNumber = 0;
    private int bathsNumber = 0;
    /**
     * Price bounds; the default -1, and any value not above 0, leaves the bound out of the
     * request.
     */
    private int priceMin = -1;
    private int priceMax = -1;

    /**
     * Loads page page1 for the first tab. With clear true the current rows are replaced, which the
     * sort toggle uses; with false the new rows are appended, as for paging.
     */
    private void fetchListings1(final boolean clear){

        // The blocking dialog is dismissed by both the success and the error listener, so every
        // completed request closes it.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "加载中...");
        loading = true;

        // Volley POST whose form body comes from the getParams override below, so the filters are
        // read when the request is sent, not when it is built.
        StringRequest request = new StringRequest(Request.Method.POST, "http://listings-api.example/api/", new Response.Listener<String>() {
            public void onResponse(String response) {
                ScreenUtils.logLong(response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("data");
                    // The count text is only updated when the page has rows. An empty page keeps
                    // the previous total on screen.
                    if(array.length()>0) {
                        resultCount1 = object.getInt("data_count");
                        String txt = "共检索到" + resultCount1 + "记录";
                        SpannableString spannableString = new SpannableString(txt);
                        // The prefix before the number is four characters long, so the red span
                        // runs from index 4 over the digits of the count. For example, a count of
                        // 123 colours indices 4 to 7.
                        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, (""+resultCount1).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        countText.setText(spannableString);
                    }
                    // Clearing happens after a successful parse. On a failed request the old rows
                    // stay visible.
                    if(clear){
                        items1.clear();
                    }
                    // Info_id, coordinates, address, photo, MLS number and price must all exist. A
                    // missing one throws to the outer catch, which stops this loop and skips the
                    // adapter refresh and the page increment.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Listing listing = new Listing();
                        listing.setJson(item.toString());
                        listing.setInfoId(item.getString("info_id"));
                        // The heart state is taken from the favourite store when the row is
                        // parsed, so rows loaded later reflect favourites set earlier.
                        listing.setFavorite(likeHistoryStore.contains(listing.getInfoId()));
                        listing.setLatitude((float)item.getDouble("Latitude"));
                        listing.setLongitude((float)item.getDouble("Longitude"));
                        listing.setAddress(item.getString("Address"));
                        // The server returns a relative photo path; prefixing the photo host gives
                        // the full URL the image loader fetches.
                        listing.setPhoto("http://photos.example/" + item.getString("Photo"));
                        listing.setMlsNumber(item.getString("MlsNumber"));
                        listing.setPrice(item.getString("Price"));
                        // Bathrooms, bedrooms and interior size are each caught separately, so a
                        // row missing one of them is still added with that field left unset.
                        try {
                            listing.setBathrooms(item.getString("BathroomTotal"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            listing.setBedrooms(item.getString("Bedrooms"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            listing.setInteriorSize(item.getString("SizeInterior"));
                        } catch (JSONException e) {
                            // interior size is optional
                        }
                        items1.add(listing);
                    }
                    // The page counter only advances after a fully parsed response, so a failed
                    // request retries the same page next time.
                    adapter1.notifyDataSetChanged();
                    page1 += 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after success or a parse error, so the flag is always released and the
                // dialog closed.
                loading = false;
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            // On a network or server error, page1 and items1 are left unchanged and a localized
            // message from ErrorMessages is shown.
            public void onErrorResponse(VolleyError error) {
                loading = false;
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Builds the form fields for the first tab's request. The bounding box is fixed,
                // while the other filter fields are read from the activity state at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("act", "List");
                params.put("max_lon", "-72.419");
                params.put("min_lon", "-73.724");
                params.put("max_lat", "46.528");
                params.put("min_lat", "45.753");
                // Price bounds are sent only when positive, so the -1 default, or 0, leaves them
                // out.
                if(priceMax > 0){
                    params.put("price_max", priceMax+"");
                }
                if(priceMin > 0){
                    params.put("price_min", priceMin+"");
                }
                params.put("price_type", priceType+"");
                // Sends the page counter; with page_size 20, page 3 asks for rows 41 to 60.
                params.put("pages", page1+"");
                if(keyword != null && !keyword.equals("")) {
                    params.put("keyword", keyword);
                }
                if(type != null && !type.equals("")){
                    params.put("Type", type);
                }
                if(startTime != null && !startTime.equals("")){
                    params.put("start_time", startTime);
                }
                if(endTime != null && !endTime.equals("")){
                    params.put("end_time", endTime);
                }
                // Beds and baths are sent only when non-zero, matching the defaults used in
                // onCreate.
                if(bedsNumber != 0){
                    params.put("beds_number", bedsNumber+"");
                }
                if(bathsNumber != 0){
                    params.put("baths_number", bathsNumber+"");
                }
                params.put("page_size", "20");
                params.put("sort_order", "update_time");
                // sort_order names the field and sort_by carries the direction from the sort
                // label, 1 or -1.
                params.put("sort_by", sortOrder+"");

                params.put("no_ll", "1");

                Log.i("onResponse", "onResponse: " + params.toString());

                return params;
            }
        };

        // The request goes to the shared application queue, and the listeners run on the main
        // thread, where they can touch views.
        MapApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Converts dp to pixels for the current density, truncating the fraction. For example, 18 dp
     * at density 2.0 gives 36 px, and 10 dp at 1.5 gives 15 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Second-tab counterpart of fetchListings1, using page2, items2, adapter2 and resultCount2
     * with the same request fields.
     */
    private void fetchListings2(final boolean clear){

        final ProgressDialog dialog = ProgressDialog.show(this, null, "加载中...");
        loading = true;

        StringRequest request = new StringRequest(Request.Method.POST, "http://listings-api.example/api/", new Response.Listener<String>() {
            public void onResponse(String response) {
                ScreenUtils.logLong(response);
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("data");
                    // Like the first tab, an empty page leaves the shared count text unchanged.
                    if(array.length()>0) {
                        resultCount2 = object.getInt("data_count");
                        String txt = "共检索到" + resultCount2 + "记录";
                        SpannableString spannableString = new SpannableString(txt);
                        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, (""+resultCount2).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        countText.setText(spannableString);
                    }
                    if(clear){
                        items2.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Listing listing = new Listing();
                        listing.setJson(item.toString());
                        listing.setInfoId(item.getString("info_id"));
                        listing.setFavorite(likeHistoryStore.contains(listing.getInfoId()));
                        listing.setLatitude((float)item.getDouble("Latitude"));
                        listing.setLongitude((float)item.getDouble("Longitude"));
                        listing.setAddress(item.getString("Address"));
                        listing.setPhoto("http://photos.example/" + item.getString("Photo"));
                        listing.setMlsNumber(item.getString("MlsNumber"));
                        listing.setPrice(item.getString("Price"));
                        try {
                            listing.setBathrooms(item.getString("BathroomTotal"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            listing.setBedrooms(item.getString("Bedrooms"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            listing.setInteriorSize(item.getString("SizeInterior"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        items2.add(listing);
                    }
                    // The counter only moves once every row in the page has parsed.
                    adapter2.notifyDataSetChanged();
                    // page2 only advances after a fully parsed page, so an error retries the same
                    // page.
                    page2 += 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                loading = false;
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                loading = false;
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Builds the same form fields as fetchListings1, with page2 as the page number.
                Map<String, String> params = new HashMap<String, String>();
                params.put("act", "List");
                params.put("max_lon", "-72.419");
                params.put("min_lon", "-73.724");
                params.put("max_lat", "46.528");
                params.put("min_lat", "45.753");
                if(priceMax > 0){
                    params.put("price_max", priceMax+"");
                }
                if(priceMin > 0){
                    params.put("price_min", priceMin+"");
                }
                params.put("price_type", priceType+"");
                params.put("pages", page2+"");
                if(keyword != null && !keyword.equals("")) {
                    params.put("keyword", keyword);
                }
                if(type != null && !type.equals("")){
                    params.put("Type", type);
                }
                if(startTime != null && !startTime.equals("")){
                    params.put("start_time", startTime);
                }
                if(endTime != null && !endTime.equals("")){
                    params.put("end_time", endTime);
                }
                if(bedsNumber != 0){
                    params.put("beds_number", bedsNumber+"");
                }
                if(bathsNumber != 0){
                    params.put("baths_number", bathsNumber+"");
                }
                params.put("page_size", "20");
                params.put("sort_order", "update_time");
                params.put("sort_by", sortOrder+"");

                params.put("no_ll", "1");

                Log.i("onResponse", "onResponse: " + params.toString());

                return params;
            }
        };

        MapApplication.getInstance().getRequestQueue().add(request);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity);

        // Filter extras are read once. Missing ints fall back to 0 and -1, and missing strings to
        // null, which getParams treats as no filter.
        type = getIntent().getStringExtra("Type");
        keyword = getIntent().getStringExtra("keyword");

        bedsNumber = getIntent().getIntExtra("bedNumbers", 0);
        bathsNumber = getIntent().getIntExtra("bathsNumbers", 0);
        priceMin = getIntent().getIntExtra("price_min", -1);
        priceMax = getIntent().getIntExtra("price_max", -1);
        startTime = getIntent().getStringExtra("start_time");
        endTime = getIntent().getStringExtra("end_time");

        // The "LikeHistory" store is opened before the first fetch, because the response parser
        // reads favourites from it.
        likeHistoryStore = new FavoriteStore(getApplicationContext(), "LikeHistory");

        ImageView backBtn = (ImageView) findViewById(R.id.btn_left);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        countText = (TextView) findViewById(R.id.textview_top1);
        sortLabel = (TextView) findViewById(R.id.textview_type1);
        tab1Text = (TextView) findViewById(R.id.layout_text1);
        tab2Text = (TextView) findViewById(R.id.layout_text2);
        tabLine1 = (ImageView)findViewById(R.id.line1);
        tabLine2 = (ImageView)findViewById(R.id.line2);

        listView1 = (ListView) findViewById(R.id.listView);
        listView2 = (ListView) findViewById(R.id.listView2);

        // Sets the initial sort label icon for sortOrder 1; the click handler swaps it to arrow_up
        // for -1.
        Drawable right = getResources().getDrawable(R.drawable.chevron);
        right.setBounds(0, 0, dpToPx(18), dpToPx(10)); //必须设置图片大小，否则不显示
        sortLabel.setCompoundDrawables(null, null, right, null);
        sortLabel.setCompoundDrawablePadding(dpToPx(10));
        sortLabel.setText("按日期排序 ");
        sortLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortOrder flips between 1 and -1. Each click swaps the arrow icon and reloads
                // the active tab from its first page with clear=true.
                if(sortOrder == 1){
                    sortOrder = -1;
                    Drawable right = getResources().getDrawable(R.drawable.arrow_up);
                    right.setBounds(0, 0, dpToPx(18), dpToPx(10)); //必须设置图片大小，否则不显示
                    sortLabel.setCompoundDrawables(null, null, right, null);
                    sortLabel.setCompoundDrawablePadding(dpToPx(10));
                }else {
                    sortOrder = 1;
                    Drawable right = getResources().getDrawable(R.drawable.chevron);
                    right.setBounds(0, 0, dpToPx(18), dpToPx(10)); //必须设置图片大小，否则不显示
                    sortLabel.setCompoundDrawables(null, null, right, null);
                    sortLabel.setCompoundDrawablePadding(dpToPx(10));
                }
                // Only the visible tab is reloaded, and its page counter resets so the first page
                // comes back in the new order. The other tab keeps rows sorted the old way.
                if(priceType == 1){
                    page1 = 1;
                    fetchListings1(true);
                }else {
                    page2 = 1;
                    fetchListings2(true);
                }
            }
        });

        // Switches to the first tab. It shows the stored total without fetching, because onCreate
        // already loaded this tab.
        tab1Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1Text.setTextColor(getResources().getColor(R.color.homepagetext1));
                tab2Text.setTextColor(getResources().getColor(R.color.homepagetext2));
                tabLine1.setVisibility(View.VISIBLE);
                tabLine2.setVisibility(View.INVISIBLE);
                listView1.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.GONE);
                // priceType now routes sort reloads and paging to the first tab's fetch method.
                priceType = 1;
                // The shared count text is redrawn from this tab's stored total, with the digits
                // coloured red from index 4.
                String txt = "共检索到" + resultCount1 + "记录";
                SpannableString spannableString = new SpannableString(txt);
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, (""+resultCount1 ).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                countText.setText(spannableString);
            }
        });
        // Switches to the second tab and sets priceType to 3, which is also sent as price_type in
        // its requests.
        tab2Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tab1Text.setTextColor(getResources().getColor(R.color.homepagetext2));
                tab2Text.setTextColor(getResources().getColor(R.color.homepagetext1));
                tabLine1.setVisibility(View.INVISIBLE);
                tabLine2.setVisibility(View.VISIBLE);
                listView1.setVisibility(View.GONE);
                listView2.setVisibility(View.VISIBLE);
                priceType = 3;
                String txt = "共检索到" + resultCount2 + "记录";
                SpannableString spannableString = new SpannableString(txt);
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, (""+resultCount2 ).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                countText.setText(spannableString);
                // The second tab loads its first page lazily on first view. Later visits reuse the
                // rows already loaded.
                if(items2.size() == 0) {
                    fetchListings2(false);
                }
            }
        });

        // The adapter holds the items1 list itself, so the fetch methods can add to items1 and
        // then notify adapter1.
        adapter1 = new ListItemAdapter(this, items1);
        listView1.setAdapter(adapter1);
        listView1.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Opens the detail screen with the row's id, favourite flag and the raw JSON the row was
        // parsed from.
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(ListActivity.this, DetailActivity.class);
                intent.putExtra("info_id", items1.get(position).getInfoId());
                intent.putExtra("islike", items1.get(position).isFavorite());
                intent.putExtra("data", items1.get(position).getJson());
                startActivity(intent);
            }
        });

        // Second-tab adapter over items2, set up like the first.
        adapter2 = new ListItemAdapter(this, items2);
        listView2.setAdapter(adapter2);
        listView2.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ListActivity.this, DetailActivity.class);
                intent.putExtra("info_id", items2.get(position).getInfoId());
                intent.putExtra("islike", items2.get(position).isFavorite());
                intent.putExtra("data", items2.get(position).getJson());
                startActivity(intent);
            }
        });

        // Shows the initial count, which is 0 until the first response arrives.
        String txt = "共检索到" + resultCount1 + "记录";
        SpannableString spannableString = new SpannableString(txt);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 4, (""+resultCount1).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        countText.setText(spannableString);

        final EditText searchEdit = (EditText) findViewById(R.id.edittext_search);
        // Enter in the search box starts a new ListActivity instance instead of refiltering this
        // one.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down event is handled, so one press launches one search; returning
                // true consumes it.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    InputMethodManager imm = (InputMethodManager) ListActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // getCurrentFocus can be null, and the keyboard is only hidden when a focused
                    // view supplies a window token.
                    if (getCurrentFocus() != null) {

                        imm.hideSoftInputFromWindow(ListActivity.this.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    // Only the keyword and the active tab type are passed on, so the new screen
                    // starts with default bed, bath, price and date filters.
                    Intent intent = new Intent(ListActivity.this, ListActivity.class);
                    intent.putExtra("keyword", searchEdit.getText().toString());
                    // The tab number is sent as the string extra "Type", which the new instance
                    // reads in onCreate and forwards as the Type request field.
                    intent.putExtra("Type", priceType+"");
                    startActivity(intent);

                    return true;
                }
                return false;
            }
        });

        // Empties the search field only; the loaded lists are left as they are.
        ImageView clear = (ImageView) findViewById(R.id.clear_edittext);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });

        // The first fetch runs last, because its response notifies adapter1 and writes countText,
        // which must exist by then.
        fetchListings1(false);

    }

    /**
     * Adapter over one tab's list. It binds row views, toggles favourites and triggers paging from
     * getView.
     */
    private class ListItemAdapter extends BaseAdapter {

        private ArrayList<Listing> items;
        private Activity activity;

        public ListItemAdapter(Activity activity, ArrayList<Listing> items) {
            this.items = items;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * getItem returns the position itself, not the Listing; the click handlers read the lists
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        /**
         * Binds one row. The same method also toggles favourites and, on the last row, may request
         * the next page.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag, so the child lookups happen
            // only when a row is first inflated.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(R.layout.layout_item_list, null);
                holder.addressText = (TextView) convertView.findViewById(R.id.textview_addr);
                holder.areaText = (TextView) convertView.findViewById(R.id.textview_lo);
                holder.codeText = (TextView) convertView.findViewById(R.id.textview_la);
                holder.priceText = (TextView) convertView.findViewById(R.id.text_price);
                holder.photoView = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.favoriteIcon = (ImageView) convertView.findViewById(R.id.img_xin);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.addressText.setText(items.get(position).getAddress());

            holder.codeText.setText("编号:"+items.get(position).getMlsNumber());
            // Interior size is shown when present; otherwise bedrooms and bathrooms fill the same
            // text view.
            if(items.get(position).getInteriorSize() != null && !items.get(position).getInteriorSize().equals("")) {
                holder.areaText.setText("面积:"+items.get(position).getInteriorSize());
            }else {
                holder.areaText.setText("床位:"+items.get(position).getBedrooms() +" 卫浴:"+items.get(position).getBathrooms());
            }
            holder.priceText.setText("$"+items.get(position).getPrice());

            // The icon is reset on every bind, so a recycled row never keeps the previous row's
            // heart.
            if(items.get(position).isFavorite()) {
                holder.favoriteIcon.setImageResource(R.drawable.heart_red);
            }else {
                holder.favoriteIcon.setImageResource(R.drawable.heart_black);
            }
            // A new listener is attached on every bind so that it holds this row's position.
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag on the Listing, then persists it: add stores the id with the
                    // row's JSON, and remove deletes it by id.
                    items.get(position).setFavorite(!items.get(position).isFavorite());
                    if(items.get(position).isFavorite()){
                        likeHistoryStore.addFavorite(items.get(position).getInfoId(), items.get(position).getJson());
                    }else {
                        likeHistoryStore.removeFavorite(items.get(position).getInfoId());
                    }
                    // Both adapters are refreshed so the heart redraws at once. Each guard skips
                    // an adapter that is still null.
                    if(adapter1 != null) adapter1.notifyDataSetChanged();
                    if(adapter2 != null) adapter2.notifyDataSetChanged();
                }
            });

            // loadbg is used both while the photo loads and when loading fails.
            final ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photoView, R.drawable.loadbg, R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(items.get(position).getPhoto(), listener);

            // load the next page when the last row is shown and more results exist
            int totalCount = items == items2 ? resultCount2 : resultCount1;
            // Reaching the last row triggers the next page, but only while the server total is
            // above what is loaded and no page is loading. With a total of 45 and 40 rows, one more
            // page is fetched.
            if (position == items.size() - 1 && totalCount > items.size() && !loading) {
                // Which fetch runs is decided by priceType, the visible tab.
                if(priceType == 1) {
                    fetchListings1(false);
                }else {
                    fetchListings2(false);
                }
            }

            return convertView;
        }

        /**
         * Caches a row's child views so that binding a recycled row does no findViewById lookups.
         */
        private class ViewHolder {
            ImageView photoView;
            TextView priceText;
            TextView addressText;
            TextView areaText;
            TextView codeText;
            ImageView favoriteIcon;
        }
    }

}
