/*
 * Keeps pager views that were removed so they can be handed back as convertView, grouped by view
 * type and keyed by item position. setViewTypeCount must run before addScrapView or getScrapView,
 * because it builds the per-type SparseArrays those methods use.
 */
package cn.com.torvefen.wanjiake.map.pager;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

public class RecycleBin {

    private SparseArray<View> scrapViews;
    private SparseArray<View>[] typedScrapViews;
    private int viewTypeCount;
    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];

    /**
     * Removes and returns the view stored for position if there is one. Otherwise it removes and
     * returns the entry with the largest key, since SparseArray keeps keys in ascending order;
     * with keys {2, 5, 7}, position 4 yields the view at 7. An empty array gives null.
     */
    static View retrieveFromScrap( SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            for(int i = 0; i < size; ++i)
            {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if(fromPosition == position)
                {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            int last = size-1;
            View v = scrapViews.valueAt(last);
            scrapViews.remove(scrapViews.keyAt(last));
            return v;
        } else {
            return null;
        }
    }

    View getScrapView(int position, int type) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(scrapViews, position);
        } else
        if (type >= 0 && type < typedScrapViews.length) {
            return retrieveFromScrap(typedScrapViews[type], position);
        }
        return null;
    }

    public void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        @SuppressWarnings("unchecked")
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; ++i) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        // The single-type array is the same object as typedScrapViews[0], and calling this again
        // discards every stored view.
        this.scrapViews = scrapViews[0];
        typedScrapViews = scrapViews;
    }

    @SuppressLint("InlinedApi")
    void addScrapView( View scrap, int position, int viewType) {
        // A later view for the same position replaces the earlier one; when there is more than one
        // type, viewType must be below viewTypeCount.
        if (viewTypeCount == 1) {
            scrapViews.put(position, scrap);
        } else {
            typedScrapViews[viewType].put(position,scrap);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }
}
