/*
 * Turns a JSON array passed in the arguments into chart slices and a matching color legend.
 * onCreateView wires the chart view and the legend grid first. It then calls parseData, which
 * fills the shared items list, hands it to the chart and notifies the legend adapter, which reads
 * that same list. The chart is sized from the screen width, and the scroll view is reset to the
 * top after a short delay.
 */
package cn.com.torvefen.wanjiake.map.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.MapApplication;
import cn.com.torvefen.wanjiake.map.R;
import cn.com.torvefen.wanjiake.map.adapter.ChartLegendAdapter;
import cn.com.torvefen.wanjiake.map.model.MapMarker;
import cn.com.torvefen.wanjiake.map.view.CustomChatView;
import cn.com.torvefen.wanjiake.map.view.MyGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment extends Fragment {
	private CustomChatView chartView;
	ScrollView scrollView;
	private MyGridView gridView;
	private LinearLayout rootLayout;
	private TextView statusView;
	private ChartLegendAdapter legendAdapter;
	private ArrayList<MapMarker> items = new ArrayList<MapMarker>();
	private String[] colors={"#EE1919","#C68B0D","#B2C60D","#7CC60D","#34C60D","#0DC69D","#0D4EC6","#8B0DC6","#BD0DC6","#C60D7C"};
	/**
	 * Skips the array's first element. Each later element is an object whose first key becomes the
	 * label and whose number becomes the value: [x, {"A":30}, {"B":10}] yields A at 75 and B at 25
	 * percent. A parse error leaves the list cleared or partly filled and skips the chart and
	 * legend updates.
	 */
	private void parseData(String str) {
		try {
			JSONArray array = new JSONArray(str);
			items.clear();
			float sum=0.0f;
			for (int i = 1; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				MapMarker marker = new MapMarker();
				marker.setSnippet(obj.keys().next());
				marker.setDistance(obj.getDouble(marker.getSnippet()));
				marker.setTitle(colors[i%9]);
				sum+=marker.getDistance();
				items.add(marker);
			}
			for(int i=0;i<items.size();i++)
			{
				items.get(i).setRating((float) items.get(i).getDistance()*100.0f/sum);
			}
			chartView.setItemChatViews(items);
			legendAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
		        getResources().getDisplayMetrics());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chart, null);
		rootLayout = (LinearLayout) view.findViewById(R.id.root_llayout);
		chartView = (CustomChatView) view.findViewById(R.id.chartView);
		LinearLayout.LayoutParams params = MapApplication.getInstance().createLayoutParams(-1, MapApplication.getInstance().getScreenWidth());
		chartView.setLayoutParams(params);
		// With a screen width of 1080 pixels the radius is 864, and 40 dp becomes 120 px at
		// density 3.
		float r=MapApplication.getInstance().getScreenWidth()*4/5;
		float strokeWidth=dpToPx(40);
		chartView.setSize(r, strokeWidth);
		gridView = (MyGridView) view.findViewById(R.id.gridView);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		legendAdapter = new ChartLegendAdapter(getActivity(), items);
		gridView.setAdapter(legendAdapter);
		statusView = (TextView) view.findViewById(R.id.textview_status);

		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			String str=bundle.getString("str", "");
			statusView.setText("Legend - "+bundle.getString("title", ""));
			parseData(str);
		}
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		// The reset to the top is delayed 100 ms so it runs after the view is attached and laid
		// out, not before the content has any height.
		scrollView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		}, 100);
		return view;
	}
}
