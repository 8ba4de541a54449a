/*
 * Screen for managing blocked and allowed numbers. Outside the light flavor it shows two tabs,
 * blacklist and whitelist, over a ViewPager whose pages BlacklistElementAdapter supplies. The
 * pager and the tab bar are kept in step in both directions.
 */
package com.elromex.dkoperator;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

public class BlacklistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        // Light builds show only the notice; the cancel button below closes the screen in both.
        if ( BuildConfig.FLAVOR.equals("light")  )
        {
            findViewById(R.id.lightVersion).setVisibility(View.VISIBLE);
        }
        else
        {
            final TabLayout tabLayout = findViewById(R.id.tab_layout);
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.blacklist)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.whitelist)));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = findViewById(R.id.pager);
            final BlacklistElementAdapter adapter = new BlacklistElementAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            // Swiping pages updates the selected tab, while the listener below moves the pager
            // when a tab is tapped. Tab positions are used directly as page indices, so the order
            // the tabs are added in decides which page each tab shows.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        Button buttonCancel = findViewById(R.id.buttoncancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

}
