/*
 * Shows the saved browsing history as a list of listings and lets the user open or favorite each
 * one. onCreate reads the history once from ListingHistoryStore into houses. HistoryAdapter holds
 * that same list, so row clicks and adapter rows index the same objects. Tapping a row starts
 * DetailActivity with the listing's id, favorite flag and raw JSON; tapping a row's heart flips
 * the flag in memory and adds or removes the entry in FavoriteStore. An empty history gets a
 * non-selectable text header instead of rows.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.Listing;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;
import cn.com.torvefen.wanjiake.map.util.ListingHistoryStore;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class HistoryListActivity extends Activity {

    ListView listView;
    HistoryAdapter adapter;
    ListingHistoryStore houseStore;

    private FavoriteStore likeStore;

    ArrayList<Listing> houses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mylikelist);
        findViewById(R.id.btn_left_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryListActivity.this.finish();
            }
        });
        ((TextView)findViewById(R.id.textview_title)).setText("浏览历史");
        // Opened under the same store name that HouseListActivity uses, so favorites toggled on
        // either screen land in one store.
        likeStore = new FavoriteStore(getApplicationContext(),"LikeHistory");
        houseStore= new ListingHistoryStore(getApplicationContext(),"HouseHistoryUtil");
        listView=(ListView)findViewById(R.id.listView);
        // History is read only here in onCreate; nothing in this class reads it again when the
        // user comes back from DetailActivity.
        houses=houseStore.loadHistory();
        // The adapter keeps a reference to this same list rather than a copy, so positions passed
        // to onItemClick index the rows the adapter drew.
        adapter=new HistoryAdapter(this,houses);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i=new Intent(HistoryListActivity.this,DetailActivity.class);
                // DetailActivity receives the listing's id, its current favorite flag and its full
                // JSON text under these three keys.
                i.putExtra("info_id",houses.get(position).getInfoId());
                i.putExtra("islike",houses.get(position).isFavorite());
                i.putExtra("data",houses.get(position).getJson());
                startActivity(i);
            }
        });
        // With no history the header is the only row; it is added with isSelectable false, so it
        // ignores taps and onItemClick never runs with a position into the empty list.
        if(houses.size()==0)
        {
            TextView textView= new TextView(getApplicationContext());
            textView.setText(getResources().getString(R.string.text_nodata));
            textView.setPadding(20,20,20,20);
            listView.addHeaderView(textView, null, false);
        }
    }

    private class HistoryAdapter extends BaseAdapter {

        private class ViewHolder {
            ImageView photoImage;
            TextView addressView;
            TextView areaView;
            TextView numberView;
            TextView priceView;
            ImageView favoriteIcon;
        }

        /**
         * Same list instance as the activity's houses field; the adapter never copies or reorders
         * it.
         */
        private ArrayList<Listing> listings;

        private Activity activity;

        public HistoryAdapter(Activity activity, ArrayList<Listing> listings) {
            this.listings = listings;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return listings.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position itself; the click handler reads houses by position and
            // does not call this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row is available, so the layout is inflated and
            // its views are cached in a ViewHolder tag; recycled rows reuse that holder and skip
            // findViewById.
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
            // A non-empty interior size wins; null or "" falls back to a bedrooms and bathrooms
            // line, e.g. 3 and 2 give "床位:3 卫浴:2".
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

            // A new listener is set on every bind, so a recycled row's heart acts on the position
            // it now shows, not the one it was inflated for.
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped first and then read back to choose add or remove: a
                    // listing that was not a favorite is added with its id and JSON, and one that
                    // was is removed by id. notifyDataSetChanged then redraws the heart colour.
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

            // Both placeholder slots use loadbg, so a row shows the same image while its photo
            // loads and if the load fails; the shared ImageLoader from MapApplication fetches the
            // photo URL into photoImage.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photoImage,
                    R.drawable.loadbg,R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(listings.get(position).getPhoto(), listener);
            return convertView;
        }
    }
}
