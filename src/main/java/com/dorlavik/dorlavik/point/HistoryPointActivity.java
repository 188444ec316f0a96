/*
 * Shows point history in a screen with a toolbar and a one-page ViewPager holding a
 * HistoryPointFragment. The activity gives the fragment its progress bar and pager before adding
 * it to the PageFragmentAdapter, and only then sets that adapter on the pager. The toolbar's own
 * title is blanked and the text goes into a separate TextView. The home arrow is routed to the
 * normal back behaviour.
 */
package com.dorlavik.dorlavik.point;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;
import com.dorlavik.dorlavik.helper.PageFragmentAdapter;
import com.dorlavik.dorlavik.history.HistoryPointFragment;

import id.co.ittron.multilanguage.Language;

public class HistoryPointActivity extends MSAppCompatActivity {
    Toolbar main_toolbar;
    ViewPager main_viewpager;
    PageFragmentAdapter pageAdapter;
    HistoryPointFragment history_fragment;
    ProgressBar history_progressbar;
    TextView titleToolbar;
    ImageView nodata_imageview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_point);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = findViewById(R.id.txt_toolbar);
        // This progress bar is passed to the fragment, which then controls it.
        history_progressbar = (ProgressBar) findViewById(R.id.listdeal_progressbar);
        main_viewpager = (ViewPager) findViewById(R.id.main_viewpager);

        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());

        history_fragment = new HistoryPointFragment();
        // These must be set before the fragment is added and the adapter attached, or the fragment
        // has nothing to control.
        history_fragment.setProgressBar(history_progressbar);
        history_fragment.setViewPager(main_viewpager);
        pageAdapter.addFragment(history_fragment, Language.getLanguage(getString(R.string.Histori)));

        main_viewpager.setAdapter(pageAdapter);
        // Refreshes the pager so it picks up the fragment added above.
        pageAdapter.notifyDataSetChanged();

        titleToolbar.setText(Language.getLanguage(getString(R.string.Point_History)));
        // Cleared so the action bar shows no title of its own next to titleToolbar.
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);

        // setSupportActionBar must run first, or getSupportActionBar has no toolbar to return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes the up arrow act exactly like the system back button.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
