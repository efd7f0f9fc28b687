/*
 * Parses a JSON array from the arguments into MapMarker slices for CustomChartView2, with no
 * legend grid. It logs each label and value through ScreenUtils. The title text and the data
 * string both come from the arguments.
 */
package cn.com.torvefen.wanjiake.map.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.R;
import cn.com.torvefen.wanjiake.map.model.MapMarker;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;
import cn.com.torvefen.wanjiake.map.view.CustomChartView2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment2 extends Fragment {
	private CustomChartView2 chartView;
	private TextView titleView;
	private ArrayList<MapMarker> items = new ArrayList<MapMarker>();
	private String[] colors={"#EE1919","#C68B0D","#B2C60D","#7CC60D","#34C60D","#0DC69D","#0D4EC6","#8B0DC6","#BD0DC6","#C60D7C"};
	/**
	 * Element 0 is skipped. From index 1 on, colors are taken as colors[i%9], so the first slice
	 * gets "#C68B0D". Each rating is the slice's percent share of the summed values: 30 out of 40
	 * gives 75.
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
				ScreenUtils.logLong(marker.getSnippet()+"/"+marker.getDistance());
				items.add(marker);
			}
			for(int i=0;i<items.size();i++)
			{
				items.get(i).setRating((float) items.get(i).getDistance()*100.0f/sum);
			}
			chartView.setItemChatViews(items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chart2, null);
		titleView = (TextView) view.findViewById(R.id.textview_title);
		chartView = (CustomChartView2) view.findViewById(R.id.chartView);

		// With no arguments the chart keeps an empty list.
		Bundle bundle = getArguments();
		if(bundle!=null)
		{
			String str=bundle.getString("str", "");
			titleView.setText(bundle.getString("title", ""));
			parseData(str);
		}
		return view;
	}
}
