/*
 * Lists saved searches from a SavedSearchStore by their key, and lets the user rerun or delete
 * each one. Tapping a row copies the saved criteria into extras and starts ListActivity. Optional
 * bounds are added only when set: prices when non-empty, dates when the year is not -1. The delete
 * text opens a confirmation dialog, and on OK the entry is removed from the store and from the
 * shared in-memory list, then the list is redrawn. The activity and SearchAdapter share one
 * ArrayList, so removing an element through the activity's field also removes it from the adapter.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.SavedSearch;
import cn.com.torvefen.wanjiake.map.util.FavoriteStore;
import cn.com.torvefen.wanjiake.map.util.SavedSearchStore;

import java.util.ArrayList;

public class SearchListActivity extends Activity {

    ListView listView;
    SearchAdapter adapter;
    SavedSearchStore searchHistory;
    private FavoriteStore likeHistory;
    ArrayList<SavedSearch> searches = new ArrayList<>();

    /**
     * Joins year, month and day into one digit string with month and day padded to two digits. For
     * example, month 3 and day 12 become "03" and "12" after the unpadded year. The year itself is
     * never padded.
     */
    String formatDate(int year, int month, int day) {
        String date = year + "";
        if (month < 10) {
            date += "0" + month;
        } else {
            date += month;
        }
        if (day < 10) {
            date += "0" + day;
        } else {
            date += day;
        }
        return date;
    }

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

        ((TextView) findViewById(R.id.textview_title)).setText("搜索存档");

        likeHistory = new FavoriteStore(getApplicationContext(), "LikeHistory");
        searchHistory = new SavedSearchStore(getApplicationContext(), "SearchHistory");
        listView = (ListView) findViewById(R.id.listView);
        // Loaded once. Later deletions change this list directly rather than reloading it from the
        // store.
        searches = searchHistory.loadSearches();
        adapter = new SearchAdapter(this, searches);
        listView.setAdapter(adapter);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchListActivity.this, ListActivity.class);
                // Type, bedroom and bathroom values are always sent, whatever they hold.
                intent.putExtra("Type", searches.get(position).getType());
                intent.putExtra("bedNumbers", searches.get(position).getBedrooms());
                intent.putExtra("bathsNumbers", searches.get(position).getBathrooms());
                // The price bounds are stored as text and sent as ints. Null or empty text omits
                // the extra. Integer.parseInt throws NumberFormatException for text that is not a
                // plain integer.
                if (searches.get(position).getPriceMin()!=null&&!searches.get(position).getPriceMin().equals("")) {
                    intent.putExtra("price_min", Integer.parseInt(searches.get(position).getPriceMin()));
                }
                if (searches.get(position).getPriceMax()!=null&&!searches.get(position).getPriceMax().equals("")) {
                    intent.putExtra("price_max", Integer.parseInt(searches.get(position).getPriceMax()));
                }
                // A year of -1 marks an unset date bound, and that extra is then left out.
                // Otherwise the three fields are sent as one formatDate string.
                if (searches.get(position).getMinYear()!=-1) {
                    intent.putExtra("start_time", formatDate(searches.get(position).getMinYear(),
                            searches.get(position).getMinMonth(), searches.get(position).getMinDay()));
                }
                if (searches.get(position).getMaxYear()!=-1) {
                    intent.putExtra("end_time", formatDate(searches.get(position).getMaxYear(),
                            searches.get(position).getMaxMonth(), searches.get(position).getMaxDay()));
                }
                startActivity(intent);
            }

        });

        // The placeholder is added only here, so a list emptied by deleting rows shows no
        // placeholder until the screen is reopened.
        if (searches.size() == 0) {
            TextView nodata = new TextView(getApplicationContext());
            nodata.setText(getResources().getString(R.string.text_nodata));
            nodata.setPadding(20, 20, 20, 20);
            listView.addHeaderView(nodata, null, false);
        }

    }


    /**
     * Binds SavedSearch entries to item_saved rows, showing the key and a delete control. getItem
     * and getItemId return the position.
     */
    private class SearchAdapter extends BaseAdapter {
        private ArrayList<SavedSearch> searches;
        private Activity activity;

        public SearchAdapter(Activity activity, ArrayList<SavedSearch> searches) {
            this.searches = searches;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return searches.size();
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
                        R.layout.item_saved, null);
                holder.title = (TextView) convertView.findViewById(R.id.itemTextview1);
                holder.deleteButton = (TextView) convertView.findViewById(R.id.itemTextview2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(searches.get(position).getKey());

            // Replaced on each bind, so the captured position matches the row currently shown.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SearchListActivity.this);
                    builder.setCustomTitle(getLayoutInflater().inflate(R.layout.dialog_view1, null));
                    builder.setPositiveButton(R.string.text_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The key is read before the element is removed from the list.
                                    // Reversing the two steps would make the key lookup hit the
                                    // next entry, or run past the end for the last row.
                                    searchHistory.remove(searches.get(position).getKey());
                                    SearchListActivity.this.searches.remove(position);
                                    // Rebinding every row refreshes each delete listener's
                                    // captured position after the indexes shift down.
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(R.string.text_cancle,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView deleteButton;
        }

    }

}
