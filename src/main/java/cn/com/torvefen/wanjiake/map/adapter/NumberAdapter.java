package cn.com.torvefen.wanjiake.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.R;

/**
 * Bed and bath counts. MapActivity maps positions to the codes 0,1,6,2,7,3,8,4,9,5,10.
 */
public class NumberAdapter extends BaseAdapter {
	public String[] numbers;
	private Context context;
	/**
	 * A value of -1 means no cell is highlighted.
	 */
	public int selectedIndex=-1;
	public NumberAdapter(Context context) {
		// "不限" is code 0; "n" is code n and "n+" is code n+5.
		this.numbers = new String[]{"不限","1","1+","2","2+","3","3+","4","4+","5","5+"};
		this.context = context;
	}

	@Override
	public int getCount() {
		return numbers.length;
	}
	@Override
	public Object getItem(int position) {
		return numbers[position];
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
		// Recycled cells keep their old background, so set it either way.
		if(selectedIndex==position)
		{
			holder.label.setBackgroundResource(R.drawable.mapleft_btnbg1);
		}
		else
			holder.label.setBackgroundResource(R.drawable.mapleft_btnbg2);

		holder.label.setText(numbers[position]);
		return convertView;
	}

	private class ViewHolder {
		TextView label;
	}
}
