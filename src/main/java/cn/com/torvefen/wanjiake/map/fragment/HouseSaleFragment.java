/*
 * Shows a static layout with no wiring. getInstance lazily creates one shared fragment and returns
 * that same object on every later call.
 */
package cn.com.torvefen.wanjiake.map.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.torvefen.wanjiake.map.R;

public class HouseSaleFragment extends Fragment {
	private static HouseSaleFragment instance=null;
	public static HouseSaleFragment getInstance()
	{
		if(instance==null)
			instance=new HouseSaleFragment();
		return instance;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout parameters are not applied against
		// the container.
		View view = inflater.inflate(R.layout.fragment_housesale, null);
		return view;
	}
}
