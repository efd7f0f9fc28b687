/*
 * Feeds a pager one center-cropped ImageView per Note, loading each image through the
 * application's shared Volley ImageLoader with the Note's text as the request address. With
 * looping on, the page count becomes effectively unbounded and positions wrap onto the list, so
 * the pager can keep advancing forward.
 */
package cn.com.torvefen.wanjiake.map.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.torvefen.wanjiake.map.MapApplication;
import cn.com.torvefen.wanjiake.map.R;
import cn.com.torvefen.wanjiake.map.pager.RecyclingPagerAdapter;
import cn.com.torvefen.wanjiake.map.model.Note;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class BannerPagerAdapter extends RecyclingPagerAdapter {
	private Context context;
	private boolean loop;
	private ArrayList<Note> items;
	private View currentView;

	public BannerPagerAdapter(Context context, ArrayList<Note> items) {
		this.context = context;
		this.items = items;
		this.loop = false;
	}

	// page count; practically endless while looping
	@Override
	public int getCount() {
			return loop ? Integer.MAX_VALUE : items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = holder.imageView = new ImageView(context);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});
		// The same placeholder drawable is used while loading and after a failed load. The
		// listener writes into whichever recycled ImageView this call received.
		ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
				holder.imageView, R.drawable.loadbg, R.drawable.loadbg);
		MapApplication.getInstance().getImageLoader()
				.get(items.get(loop ? position % items.size() : position).getText(), imageListener);
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
	}

	/**
	 * @param loop
	 *            whether the pages repeat endlessly
	 * @return this adapter
	 */
	public BannerPagerAdapter setLoop(boolean loop) {
		this.loop = loop;
		return this;
	}

	// remembers the page view handed in by the pager
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		currentView = (View) object;
	}

}
