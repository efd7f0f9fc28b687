/*
 * Lists the agents saved in an AgentStore and opens BrokerDetailActivity for the one tapped.
 * onCreate loads the list once and hands the same ArrayList to BrokerAdapter and to the item-click
 * listener, so an adapter position indexes the same agent in both. Each row shows name, position,
 * organization and phone, and loads the logo through the application's shared ImageLoader. An
 * empty store produces a single non-clickable "no data" header instead of rows.
 */
package cn.com.torvefen.wanjiake.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.model.Agent;
import cn.com.torvefen.wanjiake.map.util.AgentStore;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class MyBrokerActivity extends Activity {
    ListView listView;
    private AgentStore brokerStore;
    private BrokerAdapter adapter;
    /**
     * Replaced in onCreate by the store's result. The adapter and the click listener both read
     * this same list.
     */
    private ArrayList<Agent> brokers = new ArrayList<>();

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

        ((TextView) findViewById(R.id.textview_title)).setText(getResources().getString(R.string.homepage_text1));

        // The store name selects which saved set is read, so it has to match the name used
        // wherever agents are saved.
        brokerStore = new AgentStore(getApplicationContext(), "BrokerHistoryUtil");
        brokers = brokerStore.loadAgents();

        listView = (ListView) findViewById(R.id.listView);
        adapter = new BrokerAdapter(this, brokers);
        listView.setAdapter(adapter);
        // A transparent selector removes the default highlight when a row is pressed.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen receives the agent's raw JSON plus name, position and logo URL
                // as separate extras. The header is added only when the list is empty, so a
                // clicked position always maps directly to an index in brokers.
                Intent intent = new Intent(MyBrokerActivity.this, BrokerDetailActivity.class);
                intent.putExtra("data", brokers.get(position).getJson());
                intent.putExtra("name", brokers.get(position).getName());
                intent.putExtra("position", brokers.get(position).getPosition());
                intent.putExtra("photourl", brokers.get(position).getLogo());
                startActivity(intent);
            }
        });

        // Passing false for isSelectable keeps the placeholder header from firing the item-click
        // listener, which would otherwise index an empty list.
        if (brokers.size() == 0) {
            TextView nodata = new TextView(getApplicationContext());
            nodata.setText(getResources().getString(R.string.text_nodata));
            nodata.setPadding(20, 20, 20, 20);
            listView.addHeaderView(nodata, null, false);
        }

    }


    /**
     * Binds Agent entries to item_broker rows, reusing views through a ViewHolder stored in each
     * row's tag.
     */
    public class BrokerAdapter extends BaseAdapter {

        private ArrayList<Agent> brokers;
        private Context context;

        public BrokerAdapter(Context context, ArrayList<Agent> brokers) {
            this.brokers = brokers;
            this.context = context;
        }

        @Override
        public int getCount() {
            return brokers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and looks up child views once per new row. Recycled rows take their holder
            // back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_broker, null);
                holder.name = (TextView) convertView.findViewById(R.id.text_people);
                holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.career = (TextView) convertView.findViewById(R.id.text_people_career);
                holder.description = (TextView) convertView.findViewById(R.id.text_people_des);
                holder.phone = (TextView) convertView.findViewById(R.id.text_people_phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(brokers.get(position).getName());
            holder.career.setText(brokers.get(position).getPosition());
            holder.description.setText(brokers.get(position).getOrganizationName());
            // Area code and number are joined with one space, for example "1" and "234" give "1
            // 234".
            holder.phone.setText(brokers.get(position).getAreaCode() + " " + brokers.get(position).getPhoneNumber());
            // The loadbg drawable is shown both while the logo loads and if loading fails.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.photo,
                    R.drawable.loadbg, R.drawable.loadbg);
            // Each bind issues a fresh request for this position's logo, so a recycled row's image
            // view is redirected to the new agent.
            MapApplication.getInstance().getImageLoader().get(brokers.get(position).getLogo(), listener);
            return convertView;
        }

        private class ViewHolder {
            TextView name, career, description, phone;
            ImageView photo;
        }

    }
}
