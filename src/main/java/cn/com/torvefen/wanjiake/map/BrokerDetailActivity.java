/*
 * Shows one broker's details from the JSON string in the intent extra "data". It lets the user
 * save or drop that broker in a local store, call the broker, or leave their own name and phone
 * number with the server. onCreate parses the JSON into the Agent object and several company
 * fields, then refreshViews binds every view and click handler from them, so parsing must come
 * first. Calling goes through a CALL_PHONE permission check, a dialog and
 * onRequestPermissionsResult, which dials the same area code plus number as the direct path. Where
 * the broker has no phone number, a popup collects the user's details and saveContact posts them
 * with Volley.
 */
package cn.com.torvefen.wanjiake.map;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torvefen.wanjiake.map.model.Agent;
import cn.com.torvefen.wanjiake.map.util.AgentStore;
import cn.com.torvefen.wanjiake.map.util.ErrorMessages;
import cn.com.torvefen.wanjiake.map.util.ScreenUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrokerDetailActivity extends Activity {

    private TextView titleView, peopleView, careerView, delButton, phoneView, companyView, companyAddressView, companyPhoneView, websiteView;
    private TextView companyListView;
    private ImageView photoView;
    /**
     * Filled by parseBrokerJson; fields it could not read stay at their initial state, which
     * refreshViews treats as missing.
     */
    private Agent info = new Agent();
    /**
     * Company details kept outside the Agent object: address, website and the first company phone
     * whose PhoneTypeId is 1. brokerJson is the raw intent string, stored as-is when the broker is
     * saved.
     */
    private String logo, address, website, phoneNumber, areaCode , brokerJson;
    /**
     * Saved brokers keyed by individual id; the code treats a null value for a key as "not saved".
     */
    AgentStore brokerStore;
    /**
     * Ties the permission request to onRequestPermissionsResult, which ignores results carrying
     * any other code.
     */
    private final int requestCode = 204;
    private String[] permissions = {Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brokerdetail);
        brokerStore = new AgentStore(getApplicationContext(), "BrokerHistoryUtil");
        ImageView btn_left = (ImageView) findViewById(R.id.btn_left_return);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photoView = (ImageView) findViewById(R.id.img_photo);
        titleView = (TextView) findViewById(R.id.textview_title);
        peopleView = (TextView) findViewById(R.id.text_people);
        careerView = (TextView) findViewById(R.id.text_people_career);
        delButton = (TextView) findViewById(R.id.text_people_del);
        phoneView = (TextView) findViewById(R.id.text_people_phone);
        companyView = (TextView) findViewById(R.id.text_company);
        companyAddressView = (TextView) findViewById(R.id.text_company_del);
        companyPhoneView = (TextView) findViewById(R.id.text_company_phone);
        websiteView = (TextView) findViewById(R.id.text_company_page);
        companyListView = (TextView) findViewById(R.id.text_company_list);

        brokerJson = getIntent().getStringExtra("data");
        parseBrokerJson(brokerJson);
        refreshViews();
    }

    /**
     * Posts the name and phone as form parameters with action save_contact. A blocking progress
     * dialog stays up until either listener dismisses it.
     */
    private void saveContact(String userName, String phone) {

        //提交
        final ProgressDialog progressDialog = ProgressDialog.show(BrokerDetailActivity.this, null, this.getResources().getString(R.string.text_post));
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "http://app.example/api/", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                ScreenUtils.logLong(s);
                try {
                    String msg;
                    JSONObject json = new JSONObject(s);
                    int code = json.getInt("error");
                    // Only error code 10000 shows the success string; any other code shows the
                    // server's msg field instead.
                    if (code == 10000) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_postok), Toast.LENGTH_SHORT).show();
                    } else {
                        msg = json.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the catch, so the dialog closes even when the reply is not valid
                // JSON.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), ErrorMessages.getErrorMessage(volleyError, getApplicationContext()), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "save_contact");
                params.put("user_name", userName + "");
                params.put("tel", phone + "");
                Log.i("onResponse", "onResponse: " + params.toString());
                return params;

            }
        };
        // 10000 ms timeout, one retry and a backoff multiplier of 1.0, so a slow server can keep
        // the dialog up for about two timeouts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        MapApplication.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Not cancellable, so the user must either ask for the permission again or leave for the home
     * page. Leaving finishes this activity.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setMessage("电话不可用")

                .setPositiveButton("开启权限", new DialogInterface.OnClickListener() {//添加确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        //获取拨打电话权限

                        requestCallPermission();
                    }

                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BrokerDetailActivity.this, HomePageActivity.class);
                startActivity(intent);
                finish();
            }

        }).setCancelable(false).show();
    }

    private void requestCallPermission() {
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Builds, but does not show, a full-screen focusable popup for entering a name and phone; the
     * caller places it with showAtLocation.
     */
    private PopupWindow showPhonePopup() {
        final View view = LayoutInflater.from(this).inflate(R.layout.popupwindow_phone, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.edittext);
        final EditText phoneEdit = (EditText) view.findViewById(R.id.edittext2);
        TextView button = (TextView) view.findViewById(R.id.btn_ok);
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        popup.setFocusable(true);
        // The key listener sits on the popup's root view, which is made focusable so it receives
        // the back key; back then closes the popup instead of the activity.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popup.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise only the tip toast appears and the
                // popup stays open.
                if (nameEdit.getText() == null || nameEdit.getText().toString().equals("") || phoneEdit.getText() == null || phoneEdit.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_tip1), Toast.LENGTH_SHORT).show();
                } else {
                    saveContact(nameEdit.getText().toString(), phoneEdit.getText().toString());
                    popup.dismiss();
                }
            }
        });
        return popup;
    }

    /**
     * Binds every view from info and the company fields. It relies on parseBrokerJson having run
     * first.
     */
    void refreshViews() {
        // The label reflects whether the broker is already stored.
        if (brokerStore.getValue(info.getIndividualId()) == null) {
            delButton.setText("添加到我的经纪人");
        } else {
            delButton.setText("从我的经纪人中删除");
        }

        delButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the stored entry and keeps the label in step. Saving stores the whole
                // intent JSON under the broker's individual id.
                if (brokerStore.getValue(info.getIndividualId()) == null) {
                    brokerStore.put(info.getIndividualId(), brokerJson);
                    delButton.setText("从我的经纪人中删除");
                } else {
                    brokerStore.remove(info.getIndividualId());
                    delButton.setText("添加到我的经纪人");
                }
            }
        });
        titleView.setText(info.getName());
        peopleView.setText(nullToEmpty(info.getName()));
        careerView.setText(nullToEmpty(info.getPosition()));
        // With area code "010" and number "12345678" the label reads "010 12345678" and the dial
        // URI is "tel:01012345678". With no number, the view instead opens the contact popup.
        if (info.getPhoneNumber() != null && !info.getPhoneNumber().equals("")) {
            phoneView.setText(info.getAreaCode() + " " + info.getPhoneNumber());
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without CALL_PHONE granted, dialling is deferred to the dialog and
                    // onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog();
                    } else {
                        Intent phone = new Intent(Intent.ACTION_DIAL);
                        phone.setData(Uri.parse("tel:" + info.getAreaCode() + info.getPhoneNumber()));
                        startActivity(phone);
                    }
                }
            });

        } else {
            phoneView.setText("留下联系方式");
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   PopupWindow pop = showPhonePopup();
                   pop.showAtLocation(phoneView, Gravity.CENTER,0,0);
                }
            });
        }
        // The logo URL is built from a fixed prefix during parsing, so it is empty only when
        // parsing stopped before the Logo field.
        String url = nullToEmpty(info.getLogo());
        if (!url.equals("")) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(photoView, R.drawable.loadbg, R.drawable.loadbg);
            MapApplication.getInstance().getImageLoader().get(url, listener);
        }

        companyView.setText(nullToEmpty(info.getOrganizationName()));
        companyAddressView.setText(nullToEmpty(address));
        // A missing or empty website hides the link entirely rather than leaving a dead label.
        if (website != null && !website.equals("")) {
            websiteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent web = new Intent(BrokerDetailActivity.this, WebViewActivity.class);
                    web.putExtra("url", website);
                    web.putExtra("title", info.getOrganizationName());
                    startActivity(web);
                }
            });
        } else {
            websiteView.setVisibility(View.GONE);
        }
        if (phoneNumber != null && !phoneNumber.equals("")) {
            companyPhoneView.setText(areaCode + " " + phoneNumber);
            companyPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            companyPhoneView.setText("留下联系方式");
            companyPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Passes both ids and the company name so the next screen can list that company's houses.
        companyListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act = new Intent(BrokerDetailActivity.this, HouseListActivity.class);
                act.putExtra("IndividualID", info.getIndividualId());
                act.putExtra("OrganizationID", info.getOrganizationId());
                act.putExtra("title", info.getOrganizationName());
                startActivity(act);
            }
        });
    }

    /**
     * IndividualID, Name, the Organization name and id, and Logo are required: a missing one
     * throws to the outer catch and skips everything after it. Each later field has its own try,
     * so one missing optional field does not stop the rest.
     */
    void parseBrokerJson(String jstr) {
        ScreenUtils.logLong(jstr);
        try {
            JSONObject json = new JSONObject(jstr);
            info.setIndividualId(json.getString("IndividualID"));
            info.setName(json.getString("Name"));
            info.setOrganizationName(json.getJSONObject("Organization").getString("Name"));
            info.setOrganizationId(json.getJSONObject("Organization").getString("OrganizationID"));
            info.setLogo("http://files.example/" + json.getString("Logo"));
            try {
                info.setPosition(json.getString("Position"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Takes the first phone whose PhoneTypeId is 1 and stops. If none matches, the
                // phone stays unset and the contact-popup path is used.
                JSONArray phones = json.getJSONArray("Phones");
                for (int i = 0; i < phones.length(); i++) {
                    if (phones.getJSONObject(i).getInt("PhoneTypeId") == 1) {
                        info.setPhoneNumber(phones.getJSONObject(i).getString("PhoneNumber"));
                        info.setAreaCode(phones.getJSONObject(i).getString("AreaCode"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                address = json.getJSONObject("Organization").getJSONObject("Address").getString("AddressText");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONArray websites = json.getJSONObject("Organization").getJSONArray("Websites");
                // Only the first listed website is used; an empty array leaves website null.
                if (websites.length() > 0) {
                    website = websites.getJSONObject(0).getString("Website");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                logo = json.getJSONObject("Organization").getString("Logo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                JSONArray orgPhones = json.getJSONObject("Organization").getJSONArray("Phones");
                for (int i = 0; i < orgPhones.length(); i++) {
                    if (orgPhones.getJSONObject(i).getInt("PhoneTypeId") == 1) {
                        phoneNumber = orgPhones.getJSONObject(i).getString("PhoneNumber");
                        areaCode = orgPhones.getJSONObject(i).getString("AreaCode");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the literal text "null" like a null reference. For example, nullToEmpty("null") and
     * nullToEmpty(null) both return "".
     */
    String nullToEmpty(String str) {
        return ((str == null || str.equals("null")) ? "" : str);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results count only for this activity's request code and on API 23 or newer. On grant the
        // broker's number is dialled as in the direct click path; a denial or an empty result only
        // shows a toast.
        if (requestCode == this.requestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
            } else {
                Intent phone = new Intent(Intent.ACTION_DIAL);
                phone.setData(Uri.parse("tel:" + info.getAreaCode() + info.getPhoneNumber()));
                startActivity(phone);

            }

        }

    }
}
