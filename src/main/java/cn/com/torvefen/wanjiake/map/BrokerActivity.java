/*
 * Hosts two tabs, one for the broker fragment and one for the house-sale fragment, that share the
 * container fragment_center and switch by showing and hiding fragments rather than replacing them.
 * Each tab click first restyles both tab labels and their underline images. It then reuses the
 * fragment found under its tag, or adds a new one to the back stack. Fragments are found only by
 * the tags "MyBrokerFragment" and "HouseSaleFragment", so the add calls and the lookups must use
 * the same strings.
 */
package cn.com.torvefen.wanjiake.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.torvefen.wanjiake.map.fragment.HouseSaleFragment;
import cn.com.torvefen.wanjiake.map.fragment.MyBrokerFragment;

public class BrokerActivity extends FragmentActivity {

    /**
     * Tab labels whose text colours mark the selected tab: homepagetext1 for the active one,
     * homepagetext2 for the other.
     */
    private TextView brokerTab , houseTab;
    /**
     * Underline images under each tab; exactly one is VISIBLE after any tab click.
     */
    private ImageView brokerIndicator , houseIndicator;

    /**
     * Each added fragment goes on the back stack, so the default back handling would pop fragments
     * one by one; finishing here closes the whole screen at once.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broker);
        ImageView btn_left = (ImageView)findViewById(R.id.btn_left);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        brokerTab = (TextView) findViewById(R.id.layout_text1);
        houseTab = (TextView) findViewById(R.id.layout_text2);
        brokerIndicator = (ImageView) findViewById(R.id.line1);
        houseIndicator = (ImageView) findViewById(R.id.line2);
        // On a repeat click the broker fragment already exists, so it is shown again instead of
        // being added a second time under the same tag.
        brokerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brokerTab.setTextColor(getResources().getColor(R.color.homepagetext1));
                houseTab.setTextColor(getResources().getColor(R.color.homepagetext2));
                brokerIndicator.setVisibility(View.VISIBLE);
                houseIndicator.setVisibility(View.INVISIBLE);

                if (getSupportFragmentManager().findFragmentByTag("MyBrokerFragment") != null){
                    Fragment houseF = getSupportFragmentManager().findFragmentByTag("HouseSaleFragment");
                    Fragment brokerF = getSupportFragmentManager().findFragmentByTag("MyBrokerFragment");

                    // The house fragment exists only after the house tab has been opened once, so
                    // it is hidden only when found.
                    if (houseF != null)
                        getSupportFragmentManager().beginTransaction().show(brokerF).hide(houseF).commit();
                    else
                        getSupportFragmentManager().beginTransaction().show(brokerF).commit();
                }else {
                    MyBrokerFragment f = MyBrokerFragment.getInstance();
                    getSupportFragmentManager().beginTransaction().add(R.id.fragment_center, f , "MyBrokerFragment").addToBackStack("MyBrokerFragment").commit();
                }
            }
        });
        // Mirrors the broker tab handler, with the colours and indicators swapped.
        houseTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brokerTab.setTextColor(getResources().getColor(R.color.homepagetext2));
                houseTab.setTextColor(getResources().getColor(R.color.homepagetext1));
                brokerIndicator.setVisibility(View.INVISIBLE);
                houseIndicator.setVisibility(View.VISIBLE);

                if (getSupportFragmentManager().findFragmentByTag("HouseSaleFragment") != null){
                    Fragment houseF = getSupportFragmentManager().findFragmentByTag("HouseSaleFragment");
                    Fragment brokerF = getSupportFragmentManager().findFragmentByTag("MyBrokerFragment");

                    if (brokerF != null)
                        getSupportFragmentManager().beginTransaction().show(houseF).hide(brokerF).commit();
                    else
                        getSupportFragmentManager().beginTransaction().show(houseF).commit();
                }else {
                    // On first use the house fragment is added into the same container. The broker
                    // fragment, when present, is hidden in the same transaction so only one
                    // fragment is visible.
                    HouseSaleFragment f = HouseSaleFragment.getInstance();
                    Fragment brokerF = getSupportFragmentManager().findFragmentByTag("MyBrokerFragment");
                    FragmentTransaction add = getSupportFragmentManager().beginTransaction().add(R.id.fragment_center, f , "HouseSaleFragment");
                    if (brokerF != null)
                        add.hide(brokerF);
                    add.addToBackStack("HouseSaleFragment").commit();
                }
            }
        });

        // Opens on the broker tab. This bypasses the click handler, so tab colours and indicators
        // stay as the layout defines them. A recreated activity gets its fragments back from the
        // saved state.
        MyBrokerFragment f = MyBrokerFragment.getInstance();
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_center, f, "MyBrokerFragment").addToBackStack("MyBrokerFragment").commit();
    }
}
