/*
 * Lists the listings that belong to one organization and individual, fetched page by page from a
 * server. onCreate reads IndividualID, OrganizationID and title from the Intent and makes the
 * first loadHouses call. Each successful response appends parsed Listing objects to houses,
 * updates the red total-count header and advances page. HouseAdapter renders the shared houses
 * list and, when its last row is drawn and more records exist, calls loadHouses again; the loading
 * flag keeps two requests from running at once. Row and heart taps behave as in
 * HistoryListActivity and use the same favorites store.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class HouseListActivity extends Activity {

    private TextView topText;

    ListView listView;
    HouseAdapter adapter;
    private FavoriteStore likeStore;

    /**
     * Shared with the adapter; it only grows, by one page per successful response.
     */
    ArrayList<Listing> houses = new ArrayList<>();
    /**
     * Next page number to request. It starts at 1 and is incremented only after a response parses,
     * so a failed or unparsable page is requested again the next time loading is triggered.
     */
    private int page = 1;
    /**
     * Holds the server's data_count; it stays 0 until the first response, which keeps the adapter
     * from paging before any total is known.
     */
    private int totalCount = 0;
    /**
     * True from the start of loadHouses until its response or error arrives; the adapter checks it
     * so that redrawing the last row does not queue duplicate requests.
     */
    private boolean loading = false;

    private String individualId, organizationId;

    private void loadHouses()
    {
        loading = true;
        // The dialog is dismissed on both the success and the error path, including after a parse
        // failure.
        final ProgressDialog dialog=ProgressDialog.show(this,null,"加载中...");
        StringRequest request = new StringRequest(Request.Method.POST,
                "http://api.example/api/", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ScreenUtils.logLong(s);
                try {
                    JSONObject res = new JSONObject(s);
                    JSONArray array = res.getJSONArray("data");
                    // Read before the rows are parsed, so the header count updates even if a later
                    // item fails to parse.
                    totalCount = res.getInt("data_count");
                    String str="共检索到"+totalCount+"记录";
                    SpannableString spannableString=new SpannableString(str);
                    // The prefix "共检索到" is four characters, so the number starts at index 4 and
                    // spans its digit count: for totalCount 135 the red span covers [4, 7).
                    spannableString.setSpan(new ForegroundColorSpan(Color.RED),4,("" + totalCount).length() + 4,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    topText.setText(spannableString);
                    // Items are collected in a temporary list and appended only after all of them
                    // parse. A JSONException on any item, e.g. from getString on a missing key,
                    // leaves houses and page unchanged.
                    ArrayList<Listing> pageHouses = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        Listing listing = new Listing();
                        listing.setJson(item.toString());
                        listing.setInfoId(item.getString("info_id"));
                        // The favorite state comes from FavoriteStore by info_id, not from the
                        // response, so hearts toggled on any screen using the same store show
                        // here.
                        listing.setFavorite(likeStore.contains(listing.getInfoId()));
                        listing.setLatitude((float) item.getDouble("Latitude"));
                        listing.setLongitude((float) item.getDouble("Longitude"));
                        listing.setAddress(item.getString("Address"));
                        // The response gives only a photo path; a fixed host prefix turns it into
                        // the full URL the ImageLoader fetches.
                        listing.setPhoto("http://photos.example/" + item.getString("Photo"));
                        listing.setMlsNumber(item.getString("MlsNumber"));
                        listing.setPrice(item.getString("Price"));
                        listing.setBedrooms(item.getString("Bedrooms"));
                        listing.setBathrooms(item.getString("BathroomTotal"));
                        pageHouses.add(listing);
                    }
                    houses.addAll(pageHouses);

                    adapter.notifyDataSetChanged();
                    // page advances only after the new rows are in houses, so the next request
                    // asks for the following page.
                    page = page + 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"解析错误",Toast.LENGTH_SHORT).show();
                }
                loading = false;
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;
                dialog.dismiss();
                Toast.makeText(HouseListActivity.this.getApplicationContext(), ErrorMessages.getErrorMessage(volleyError,HouseListActivity.this.getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("action", "Individual_Organization_list");
                params.put("OrganizationID",organizationId);
                params.put("IndividualID",individualId);
                params.put("pages", "" + page);
                // The page size sent is fixed at 20; paging stops once houses reaches totalCount,
                // not when a short page arrives.
                params.put("page_size", "20");
                params.put("sort_order", "add_time");
                params.put("sort_by", "1");
                ScreenUtils.logLong(params.toString());
                return params;
            }
        };
        // Queued on the app-wide RequestQueue; Volley delivers both listeners on the main thread,
        // so they can touch views and the shared fields directly.
        MapApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_houselist);
        findViewById(R.id.btn_left_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HouseListActivity.this.finish();
            }
        });
        likeStore = new FavoriteStore(getApplicationContext(),"LikeHistory");
        individualId=getIntent().getStringExtra("IndividualID");
        organizationId=getIntent().getStringExtra("OrganizationID");
        ((TextView)findViewById(R.id.textview_title)).setText(getIntent().getStringExtra("title"));
        topText=(TextView)findViewById(R.id.textview_top);
        listView=(ListView)findViewById(R.id.listView);
        // The adapter is built over the still-empty houses list before the first load, so each
        // response only has to call notifyDataSetChanged.
        adapter=new HouseAdapter(this,houses);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(HouseListActivity.this,DetailActivity.class);
                i.putExtra("info_id",houses.get(position).getInfoId());
                i.putExtra("islike",houses.get(position).isFavorite());
                i.putExtra("data",houses.get(position).getJson());
                startActivity(i);
            }
        });
        loadHouses();
    }

    private class HouseAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView photoImage;
            TextView addressView;
            TextView areaView;
            TextView numberView;
            TextView priceView;
            ImageView favoriteIcon;
        }

        private ArrayList<Listing> listings;

        private Activity activity;

        public HouseAdapter(Activity activity, ArrayList<Listing> listings) {
            this.listings = listings;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return listings.size();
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
            // Without a recycled row the layout is inflated and its views are cached in a
            // ViewHolder tag; a recycled row reuses that holder.
            if(convertView==null){
                holder=new ViewHolder();
                convertView=activity.getLayoutInflater().inflate(R.layout.layout_item_list, null);
                holder.addressView= (TextView) convertView.findViewById(R.id.textview_addr);
                holder.areaView= (TextView) convertView.findViewById(R.id.textview_lo);
                holder.numberView= (TextView) convertView.findViewById(R.id.textview_la);
                holder.priceView= (TextView) convertView.findViewById(R.id.text_price);
                holder.photoImage= (ImageView) convertView.findViewById(R.id.img_photo);
                holder.favoriteIcon= (ImageView) convertView.findViewById(R.id.img_xin);
                convertView.setTag(holder);
            }else{
                holder= (ViewHolder) convertView.getTag();
            }

            holder.addressView.setText(listings.get(position).getAddress());
            holder.numberView.setText("编号:"+listings.get(position).getMlsNumber());
            // loadHouses never sets an interior size, so for rows built there this branch depends
            // on Listing's default value. The fallback shows bedrooms and bathrooms, e.g. "床位:3
            // 卫浴:2".
            if(listings.get(position).getInteriorSize()!=null && !listings.get(position).getInteriorSize().equals("")) {
                holder.areaView.setText("面积:" + listings.get(position).getInteriorSize());
            }
            else
            {
                holder.areaView.setText("床位:" + listings.get(position).getBedrooms() + " 卫浴:" + listings.get(position).getBathrooms());
            }

            holder.priceView.setText("$"+listings.get(position).getPrice());

            if(listings.get(position).isFavorite())
            {
                holder.favoriteIcon.setImageResource(R.drawable.heart_red);
            }
            else
            {
                holder.favoriteIcon.setImageResource(R.drawable.heart_black);
            }

            // A new listener is set on every bind, so a recycled row toggles the listing it
            // currently shows. The flag is flipped and then read back: a listing that becomes a
            // favorite is stored with its id and JSON, one that stops being a favorite is removed
            // by id, and the list is redrawn to recolour the heart.
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listings.get(position).setFavorite(!listings.get(position).isFavorite());
                    if(listings.get(position).isFavorite())
                    {
                        likeStore.addFavorite(listings.get(position).getInfoId(),listings.get(position).getJson());
                    }
                    else
                    {
                        likeStore.removeFavorite(listings.get(position).getInfoId());
                    }
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // Both placeholders are loadbg, so the row looks the same while loading and after a
            // failed load.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photoImage,
                    R.drawable.loadbg,R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(listings.get(position).getPhoto(), listener);

            // Drawing the last row loads more when the server reported more records than are held
            // and no request is in flight. With totalCount 45 and 20 per page, drawing rows 19 and
            // 39 triggers pages 2 and 3; with 45 rows held, 45 > 45 fails and paging stops.
            if(position==listings.size()-1)
            {
                if(totalCount>listings.size() && !loading)
                {
                    //已经到最后一个了
                    loadHouses();
                }
            }
            return convertView;
        }
    }
}
