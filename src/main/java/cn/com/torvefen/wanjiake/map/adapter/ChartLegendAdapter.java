/*
 * Builds legend rows for a grid from MapMarker items, each row a color swatch plus a "label:value"
 * text. The list reference is shared with its owner, so refilling that list and calling
 * notifyDataSetChanged refreshes the rows.
 */
package cn.com.torvefen.wanjiake.map.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.R;
import cn.com.torvefen.wanjiake.map.model.MapMarker;

import java.util.ArrayList;

public class ChartLegendAdapter extends BaseAdapter {
	private ArrayList<MapMarker> items;
	private Context context;

	public ChartLegendAdapter(Context context, ArrayList<MapMarker> items) {
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		// No item object is exposed; callers work with positions only.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_gridview_chart, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.itemTextview);
			holder.colorView = (ImageView) convertView
					.findViewById(R.id.itemImageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The marker's title holds a color string such as "#EE1919". Color.parseColor throws
		// IllegalArgumentException on anything it cannot parse.
		holder.colorView.setBackgroundColor(Color.parseColor(items.get(position).getTitle()));
		// Snippet and distance are joined by a colon: snippet "A" with distance 30.0 gives
		// "A:30.0".
		holder.nameView.setText(items.get(position).getSnippet()+":"+items.get(position).getDistance());
		return convertView;
	}

	private class ViewHolder {
		TextView nameView;
		ImageView colorView;
	}
}
