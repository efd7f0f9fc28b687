/*
 * Shows the listings saved as favorites in a FavoriteStore, each with address, number, size or
 * room counts, price, photo and a heart icon. Tapping a row opens DetailActivity with the
 * listing's id, favorite flag and JSON. Tapping the heart flips the listing's favorite flag in
 * memory and adds it to or removes it from the store. The row stays in the list and just redraws
 * its heart, so an unfavorited listing remains visible until the screen is reopened. The activity,
 * the adapter and the heart listeners all share one ArrayList loaded in onCreate.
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

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class MyLikeListActivity extends Activity{

    ListView listView;
    LikeListAdapter adapter;
    private FavoriteStore likeHistory;
    /**
     * Replaced in onCreate by the stored favorites. The adapter receives this same list object.
     */
    ArrayList<Listing> likes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mylikelist);
        findViewById(R.id.btn_left_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Uses the same store name as SearchListActivity's FavoriteStore, so both screens see one
        // set of favorites.
        likeHistory = new FavoriteStore(getApplicationContext(), "LikeHistory");
        listView = (ListView) findViewById(R.id.listView);
        likes = likeHistory.loadListings();
        // The activity is passed so the adapter can use its layout inflater.
        adapter = new LikeListAdapter(this, likes);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The favorite flag is forwarded, so a heart toggled on this screen is reflected
                // in the detail screen.
                Intent intent = new Intent(MyLikeListActivity.this, DetailActivity.class);
                intent.putExtra("info_id", likes.get(position).getInfoId());
                intent.putExtra("islike", likes.get(position).isFavorite());
                intent.putExtra("data", likes.get(position).getJson());
                startActivity(intent);
            }
        });

        // The placeholder is not selectable, so tapping it never reaches the click listener with
        // an empty list.
        if (likes.size() == 0) {
            TextView nodata = new TextView(getApplicationContext());
            nodata.setText(getResources().getString(R.string.text_nodata));
            nodata.setPadding(20, 20, 20, 20);
            listView.addHeaderView(nodata, null, false);
        }

    }


    /**
     * Binds Listing entries to layout_item_list rows. getItem and getItemId both return the
     * position.
     */
    private class LikeListAdapter extends BaseAdapter {

        private ArrayList<Listing> likes;
        private Activity activity;

        public LikeListAdapter(Activity activity, ArrayList<Listing> likes) {
            this.likes = likes;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return likes.size();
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = activity.getLayoutInflater().inflate(
                        R.layout.layout_item_list, null);
                holder.address = (TextView) convertView.findViewById(R.id.textview_addr);
                holder.area = (TextView) convertView.findViewById(R.id.textview_lo);
                holder.code = (TextView) convertView.findViewById(R.id.textview_la);
                holder.price = (TextView) convertView.findViewById(R.id.text_price);
                holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.likeIcon = (ImageView) convertView.findViewById(R.id.img_xin);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.address.setText(likes.get(position).getAddress());
            holder.code.setText("编号:" + likes.get(position).getMlsNumber());
            // Shows interior size when it is non-null and non-empty. Otherwise it falls back to
            // room counts. For example, an empty size with 3 bedrooms and 2 bathrooms gives "床位:3
            // 卫浴:2".
            if (likes.get(position).getInteriorSize() != null && !likes.get(position).getInteriorSize().equals("")) {
                holder.area.setText("面积:" + likes.get(position).getInteriorSize());
            } else {
                holder.area.setText("床位:" + likes.get(position).getBedrooms() + " 卫浴:" + likes.get(position).getBathrooms());
            }
            // The price is shown as stored, only prefixed with "$".
            holder.price.setText("$" + likes.get(position).getPrice());
            if (likes.get(position).isFavorite()) {
                holder.likeIcon.setImageResource(R.drawable.heart_red);
            } else {
                holder.likeIcon.setImageResource(R.drawable.heart_black);
            }

            // A new listener is set on every bind, so after recycling it always refers to the
            // row's current position.
            holder.likeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The in-memory flag is flipped first. The store is then updated to match: it
                    // is added by info id with its JSON when the listing is now a favorite, and
                    // removed by id otherwise.
                    likes.get(position).setFavorite(!likes.get(position).isFavorite());
                    if (likes.get(position).isFavorite()) {
                        likeHistory.addFavorite(likes.get(position).getInfoId(),
                                likes.get(position).getJson());
                    } else {
                        likeHistory.removeFavorite(likes.get(position).getInfoId());
                    }
                    // Redraws the rows so the heart icon matches the new flag. The adapter field
                    // is assigned in onCreate, before any row can be clicked.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            });

            // The loadbg drawable serves as the placeholder and as the error image for the listing
            // photo.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photo,
                    R.drawable.loadbg, R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(likes.get(position).getPhoto(), listener);
            return convertView;
        }

        private class ViewHolder {
            TextView address, area, price, code;
            ImageView photo, likeIcon;
        }

    }

}
