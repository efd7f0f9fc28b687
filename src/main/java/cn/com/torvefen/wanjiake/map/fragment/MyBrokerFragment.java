/*
 * Collects name and organization fields and, on submit, opens BrokerListActivity with their text
 * as intent extras. getInstance keeps one shared fragment, and each onCreateView call rebinds the
 * edit fields to the newly inflated views.
 */
package cn.com.torvefen.wanjiake.map.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.BrokerListActivity;
import cn.com.torvefen.wanjiake.map.R;

public class MyBrokerFragment extends Fragment {
	private static MyBrokerFragment instance=null;
	private EditText lastNameEdit,firstNameEdit,thirdEdit,fourthEdit,organizationEdit;
	private TextView submitButton;
	public static MyBrokerFragment getInstance()
	{
		if(instance==null)
			instance=new MyBrokerFragment();
		return instance;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mybroker, null);
		submitButton=(TextView) view.findViewById(R.id.textview_btn);
		// The last-name field is edittext_2 and the first-name field is edittext_1, so the order
		// of these assignments differs from the numbering of the ids.
		lastNameEdit=(EditText) view.findViewById(R.id.edittext_2);
		firstNameEdit=(EditText) view.findViewById(R.id.edittext_1);
		thirdEdit=(EditText) view.findViewById(R.id.edittext_3);
		fourthEdit=(EditText) view.findViewById(R.id.edittext_4);
		organizationEdit=(EditText) view.findViewById(R.id.edittext_5);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),BrokerListActivity.class);
				// Extras are sent under the keys "FirstName", "LastName" and "Organization" and
				// are empty strings for fields left blank.
				intent.putExtra("FirstName", firstNameEdit.getText().toString());
				intent.putExtra("LastName", lastNameEdit.getText().toString());
				intent.putExtra("Organization", organizationEdit.getText().toString());
				startActivity(intent);
			}
		});
		return view;
	}
}
