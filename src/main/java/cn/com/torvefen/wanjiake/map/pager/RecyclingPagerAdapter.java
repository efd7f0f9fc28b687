/*
 * PagerAdapter that reuses page views through a RecycleBin. destroyItem files each removed view
 * under its position and type, and instantiateItem offers a stored one to getView as convertView.
 * A type of -1 from getItemViewType opts a page out of recycling in both directions.
 */
package cn.com.torvefen.wanjiake.map.pager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final RecycleBin recycleBin;

    public RecyclingPagerAdapter() {
        this(new RecycleBin());
    }

    /**
     * getViewTypeCount runs here, during superclass construction, so a subclass override sees its
     * own fields still unset. getItemViewType must return -1 or a value below that count.
     */
    RecyclingPagerAdapter(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
        recycleBin.setViewTypeCount(getViewTypeCount());
    }

    public int getItemViewType( int position) {
        return 0;
    }

    public abstract View getView( int position, View convertView,  ViewGroup container);

    @Override
    public final Object instantiateItem( ViewGroup container, int position) {
        final int viewType = getItemViewType(position);
        final View view = getView(position, viewType != -1 ? recycleBin.getScrapView(position, viewType) : null, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem( ViewGroup container, int position,  Object object) {
        View view = (View) object;
        container.removeView(view);
        int viewType = getItemViewType(position);
        if (viewType != -1) {
            recycleBin.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject( View view,  Object object) {
        return view == object;
    }

    public int getViewTypeCount() {
        return 1;
    }
}
