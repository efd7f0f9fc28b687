/*
 * Supplies a fixed list of fourteen property-type labels to a grid and gives the row at
 * selectedIndex a different background. selectedIndex is a public field starting at -1, meaning no
 * row is highlighted. A change to it shows only when the grid redraws its rows.
 */
package cn.com.torvefen.wanjiake.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.R;

public class HouseTypeAdapter extends BaseAdapter {
	public String[] types;
	private Context context;
	public int selectedIndex=-1;
	public HouseTypeAdapter(Context context) {
		this.types = new String[]{"House","Row / Townhouse","Apartment","Duplex","Triplex","Fourplex","Garden Home","Mobile Home","Manufactured Home/Mobile"
				,"Special Purpose","Residential Commercial Mix","Other","Manufactured Home","Commercial Apartment"
		};
		this.context = context;
	}

	@Override
	public int getCount() {
		// The count follows the array, so replacing the public types array changes how many rows
		// appear.
		return types.length;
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
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_gridview_types, null);
			holder.label = (TextView) convertView
					.findViewById(R.id.itemTextview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches set a background because rows are recycled. Without the else, a reused row
		// that was once selected would keep the highlight.
		if(selectedIndex==position)
		{
			holder.label.setBackgroundResource(R.drawable.mapleft_btnbg1);
		}
		else
			holder.label.setBackgroundResource(R.drawable.mapleft_btnbg2);

		holder.label.setText(types[position]);
		return convertView;
	}

	private class ViewHolder {
		TextView label;
	}
}
