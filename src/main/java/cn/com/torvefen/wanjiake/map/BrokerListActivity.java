/*
 * Shows a paged list of agents that match the first name, last name and organization passed in the
 * starting intent, fetched by POST with Volley. onCreate hands the brokers list to BrokerAdapter
 * and requests the first page. After that, getView asks for each later page when the last row is
 * drawn, using the shared page, dataCount and loading fields. Tapping a row opens
 * BrokerDetailActivity with the agent's raw JSON. Tapping the phone label dials after a CALL_PHONE
 * check, or, when no number is known, opens a popup whose two fields savePhoneContact posts.
 */
package cn.com.torvefen.wanjiake.map;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.model.Agent;
import cn.com.torvefen.wanjiake.map.util.ErrorMessages;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrokerListActivity extends Activity {
    /**
     * The adapter holds this same list instance, so appending here and calling
     * notifyDataSetChanged is how new rows appear; assigning a new list would leave the adapter
     * showing the old one.
     */
    private ArrayList<Agent> brokers = new ArrayList<>();
    private ListView listView;
    private BrokerAdapter adapter;
    /**
     * One-based page number, sent as the "pages" parameter and read when the request body is
     * built.
     */
    private int page = 1;
    /**
     * Total match count from the server's data_count; it stays 0 until the first response, and
     * getView compares it with brokers.size() to decide whether more pages remain.
     */
    private int dataCount = 0;
    private boolean loading = false;
    private TextView topTextView;
    /**
     * The result for this code is the only one onRequestPermissionsResult acts on.
     */
    private final int permissionRequestCode = 204;
    /**
     * The three filters start empty and are replaced in onCreate by intent extras, which are null
     * when an extra is absent.
     */
    private String firstName = "";
    private String lastName = "";
    private String organization = "";
    private String[] permissions = new String[] {
            Manifest.permission.CALL_PHONE,
    };

    /**
     * Each call requests the page held in page. page advances only after a response parses fully,
     * so a network error or a parse failure leaves it unchanged and the next call asks for the
     * same page again. brokers is only appended to here, never cleared. loading stays set until
     * the answer or error arrives, so the last row asks for each page once.
     */
    private void loadBrokers() {
        loading = true;
        final ProgressDialog dialog = ProgressDialog.show(BrokerListActivity.this, null, "加载中...");
        // getParams below is called when Volley builds the request body, so the page sent is the
        // value held at that moment.
        StringRequest request = new StringRequest(Request.Method.POST, "http://service.example/api/", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ScreenUtils.logLong(response);
                try {
                    JSONObject json = new JSONObject(response);
                    // data_count is required: a missing key goes to the outer catch before any
                    // header or list change.
                    dataCount = json.getInt("data_count");

                    String str = "共检索到" + dataCount + "个经纪人信息";

                    SpannableString s = new SpannableString(str);
                    // The prefix "共检索到" is four characters, so the span starts at index 4 and
                    // covers just the digits; with dataCount 135 it colours indices 4 to 6, "135",
                    // red.
                    s.setSpan(new ForegroundColorSpan(Color.RED), 4, ("" + dataCount).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    topTextView.setText(s);

                    JSONArray array = json.getJSONArray("data");
                    ArrayList<Agent> pageAgents = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jObject = array.getJSONObject(i);
                        Agent agent = new Agent();
                        // The whole raw object is kept so the row click can pass it to the detail
                        // screen as "data".
                        agent.setJson(jObject.toString());
                        // IndividualID, Name, Organization and Logo are required. If one is
                        // missing, the outer catch ends the loop: none of this page's agents are
                        // added, page does not advance and the user sees a parse error.
                        agent.setIndividualId(jObject.getString("IndividualID"));
                        agent.setName(jObject.getString("Name"));
                        agent.setOrganizationName(jObject.getJSONObject("Organization").getString("Name"));
                        agent.setOrganizationId(jObject.getJSONObject("Organization").getString("OrganizationID"));
                        // Logo holds a file name that is joined to a fixed image host; getView
                        // loads this URL into the row photo.
                        agent.setLogo("http://images.example/" + jObject.getString("Logo"));
                        // Position is optional: when it is missing, the exception is only printed
                        // and the agent keeps its unset position.
                        try {
                            agent.setPosition(jObject.getString("Position"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Only the first phone with PhoneTypeId 1 is used. If Phones is
                            // missing or no entry matches, no number is set and the row shows the
                            // text_phonebtn label. If that entry has PhoneNumber but no AreaCode,
                            // the number is kept without an area code.
                            JSONArray phones = jObject.getJSONArray("Phones");
                            for (int j = 0; j < phones.length(); j++) {
                                if (phones.getJSONObject(j).getInt("PhoneTypeId") == 1) {
                                    agent.setPhoneNumber(phones.getJSONObject(j).getString("PhoneNumber"));
                                    agent.setAreaCode(phones.getJSONObject(j).getString("AreaCode"));
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        pageAgents.add(agent);
                    }
                    brokers.addAll(pageAgents);
                    // The redraw can call getView for the new last row, which may chain the next
                    // page request.
                    adapter.notifyDataSetChanged();
                    page++;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "解析错误", Toast.LENGTH_SHORT).show();
                }
                // Clearing the flag after either outcome lets a later draw of the last row retry
                // or continue.
                loading = false;
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                dialog.dismiss();
                // ErrorMessages turns the VolleyError into user-facing text.
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<String, String>();

                map.put("action", "Individual");
                map.put("FirstName", firstName);
                map.put("LastName", lastName);
                // Joined with one space: "Ann" and "Lee" give "Ann Lee", and two empty names give
                // a single space.
                map.put("Name", firstName + " " + lastName);
                map.put("Organization", "" + organization);
                map.put("pages", "" + page);
                // The fixed page size of 20 sets how many rows each page adds and so how often the
                // last-row trigger fires.
                map.put("page_size", "20");
                map.put("sort_order", "FirstName");
                map.put("sort_by", "1");

                Log.i("123", "onResponse: " + map.toString());

                return map;
            }
        };

        MapApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Posts a contact name and phone number. Server code 10000 means success and any other code
     * shows the server's "msg". A reply that fails to parse is only printed, and the dialog is
     * still dismissed.
     */
    private void savePhoneContact(final String username, final String tel) {
        final ProgressDialog dialog = ProgressDialog.show(BrokerListActivity.this, null, getResources().getString(R.string.text_post));
        StringRequest request = new StringRequest(Request.Method.POST, "http://service.example/api/", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                ScreenUtils.logLong(response);
                try {
                    JSONObject jobject = new JSONObject(response);
                    if (jobject.getInt("error") == 10000) {
                        Toast.makeText(BrokerListActivity.this.getApplicationContext(), getResources().getString(R.string.text_postok), Toast.LENGTH_SHORT).show();
                    } else {
                        String errormsg = jobject.getString("msg");
                        Toast.makeText(BrokerListActivity.this.getApplicationContext(), errormsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(error, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> map = new HashMap<String, String>();

                map.put("action", "save_contact");
                map.put("user_name", "" + username);
                map.put("tel", "" + tel);

                Log.i("onResponse", "onResponse: " + map.toString());

                return map;
            }
        };
        // 10-second timeout with one retry and backoff multiplier 1.0, so the retry also waits 10
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1.0f));
        MapApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Enabling asks for CALL_PHONE again.
     * Cancelling opens HomePageActivity and finishes this screen, dropping the loaded list.
     */
    private void showPermissionDialog() {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage("电话不可用").setPositiveButton("开启权限", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestCallPermission();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(BrokerListActivity.this, HomePageActivity.class);
                startActivity(intent);
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * The answer arrives in onRequestPermissionsResult with permissionRequestCode.
     */
    private void requestCallPermission() {
        android.support.v4.app.ActivityCompat.requestPermissions(BrokerListActivity.this, permissions,
                permissionRequestCode);
    }

    /**
     * Each call inflates a new full-screen popup. Back closes it, and OK posts the two fields
     * through savePhoneContact only when both are non-empty.
     */
    private PopupWindow createPhonePopup() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.popupwindow_phone, null);
        final EditText edittext = (EditText) view.findViewById(R.id.edittext);
        final EditText edittext2 = (EditText) view.findViewById(R.id.edittext2);
        TextView btn_ok = (TextView) view.findViewById(R.id.btn_ok);
        final PopupWindow popup = new PopupWindow(view,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        // The view must be focusable in touch mode to receive key events, which is what lets the
        // back-key listener below close the popup.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        popup.setFocusable(true);
        view.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean b = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    b = true;
                    popup.dismiss();
                }
                // Only the back key is consumed; other keys go on to normal handling.
                return b;
            }
        });
        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first field is sent as user_name and the second as tel; a null or empty
                // value in either only shows a hint and keeps the popup open.
                if (edittext.getText() == null || edittext.getText().toString().equals("") || edittext2.getText() == null || edittext2.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_tip1), Toast.LENGTH_SHORT).show();
                } else {
                    savePhoneContact(edittext.getText().toString(), edittext2.getText().toString());
                    popup.dismiss();
                }
            }
        });
        return popup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brokerlist);

        // getStringExtra returns null for an absent extra, and these values are then sent as
        // request parameters.
        firstName = getIntent().getStringExtra("FirstName");
        lastName = getIntent().getStringExtra("LastName");
        organization = getIntent().getStringExtra("Organization");

        listView = (ListView) findViewById(R.id.listView);
        adapter = new BrokerAdapter(getApplicationContext(), brokers);
        listView.setAdapter(adapter);
        // A transparent selector hides the pressed highlight on rows.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen gets the raw JSON plus name, position and the full logo URL.
                Intent intent = new Intent(BrokerListActivity.this, BrokerDetailActivity.class);
                intent.putExtra("data", brokers.get(position).getJson());
                intent.putExtra("name", brokers.get(position).getName());
                intent.putExtra("position", brokers.get(position).getPosition());
                intent.putExtra("photourl", brokers.get(position).getLogo());
                startActivity(intent);
            }
        });

        topTextView = (TextView) findViewById(R.id.textview_top);

        // Until the first response the header reads with 0, and the span colours that single digit
        // at index 4.
        String str = "共检索到" + dataCount + "个经纪人信息";

        SpannableString s = new SpannableString(str);
        s.setSpan(new ForegroundColorSpan(Color.RED), 4, ("" + dataCount).length() + 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        topTextView.setText(s);

        // Only the first page is requested here; later pages come from getView.
        loadBrokers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored.
        if (requestCode != permissionRequestCode)
            return;
        // Below Android M, permissions are granted at install time, so no check is made. After a
        // grant nothing else happens, and the user taps the phone label again to dial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An interrupted request delivers empty result arrays
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * A non-static inner class, so it uses the activity's resources, startActivity, listView and
     * the loading and dataCount fields.
     */
    public class BrokerAdapter extends BaseAdapter {

        /**
         * The same list object as the activity's brokers, so its size follows every page added.
         */
        private ArrayList<Agent> brokers;
        private Context context;

        public BrokerAdapter(Context context, ArrayList<Agent> brokers) {
            this.brokers = brokers;
            this.context = context;
        }

        @Override
        public int getCount() {
            return brokers.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows and clicks read the brokers list directly by position, so nothing calls this
            // for data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the holder stored in their tag, so the child views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_broker, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_people);
                holder.photo = (ImageView) convertView.findViewById(R.id.img_photo);
                holder.careerView = (TextView) convertView.findViewById(R.id.text_people_career);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.text_people_des);
                holder.phoneView = (TextView) convertView.findViewById(R.id.text_people_phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(brokers.get(position).getName());
            holder.careerView.setText(brokers.get(position).getPosition());
            holder.descriptionView.setText(brokers.get(position).getOrganizationName());
            // A null or empty number shows the text_phonebtn label, which the click listener
            // treats as "add a number".
            if (brokers.get(position).getPhoneNumber() == null || brokers.get(position).getPhoneNumber().equals("")) {
                holder.phoneView.setText(getResources().getString(R.string.text_phonebtn));
            } else {
                // Area code "416" and number "5551234" show as "416 5551234"; the dial URI joins
                // them without a space as "tel:4165551234".
                holder.phoneView.setText(brokers.get(position).getAreaCode() + " " + brokers.get(position).getPhoneNumber());
            }
            // The listener is set on every bind so a recycled row acts on its current position,
            // not the one it was first built for.
            holder.phoneView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (brokers.get(position).getPhoneNumber() != null && !brokers.get(position).getPhoneNumber().equals("")) {
                        // Permission is checked at tap time; without it the dialog is shown
                        // instead of dialling.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission
                                .CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            showPermissionDialog();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + brokers.get(position).getAreaCode() + brokers.get(position).getPhoneNumber()));
                            startActivity(intent);
                        }
                    } else {
                        // Rows without a number open a fresh popup centred over the list to
                        // collect one.
                        createPhonePopup().showAtLocation(listView, Gravity.CENTER, 0, 0);
                    }
                }
            });
            // loadbg serves as both the placeholder and the error image while the logo URL loads.
            ImageListener listener = ImageLoader.getImageListener(holder.photo, R.drawable.loadbg, R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(brokers.get(position).getLogo(), listener);

            // Reaching the last row loads the next page while more results remain and none is loading
            if (position == brokers.size() - 1 && dataCount > brokers.size() && !loading) {
                // With dataCount 45, the first page gives 20 rows and drawing row 19 loads page 2.
                // Row 39 then loads page 3. After that, 45 is not greater than 45, so loading
                // stops.
                loadBrokers();
            }

            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView careerView;
            TextView descriptionView;
            TextView phoneView;
            ImageView photo;
        }
    }
}
