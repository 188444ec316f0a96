/*
 * Shows redeem history in the same layout the point-history screen uses, with one
 * HistoryRedeemFragment page in a ViewPager. The fragment gets the activity's progress bar and
 * pager before it is added to the adapter. When leaving by back or by the toolbar arrow, the key
 * "set_index_redeem" is removed from the "history_redeem_view_index" preferences.
 */
package com.dorlavik.dorlavik.point;

import android.content.Context;
import android.content.SharedPreferences;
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

import id.co.ittron.multilanguage.Language;

public class HistoryRedeemActivity extends MSAppCompatActivity {
    Toolbar main_toolbar;
    ViewPager main_viewpager;
    PageFragmentAdapter pageAdapter;
    HistoryRedeemFragment history_fragment;
    ProgressBar history_progressbar;
    TextView titleToolbar;
    /**
     * Opened only in onBackPressed, to clear the saved index.
     */
    SharedPreferences sharedPreferences;


    ImageView nodata_imageview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the point-history layout, so the view ids below are the same as in that activity.
        setContentView(R.layout.activity_history_point);

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        history_progressbar = (ProgressBar) findViewById(R.id.listdeal_progressbar);
        main_viewpager = (ViewPager) findViewById(R.id.main_viewpager);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);

        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager());

        history_fragment = new HistoryRedeemFragment();
        // Passed before the adapter is attached, so the fragment can drive the shared progress bar
        // and pager.
        history_fragment.setProgressBar(history_progressbar);
        history_fragment.setViewPager(main_viewpager);
        pageAdapter.addFragment(history_fragment, Language.getLanguage(getString(R.string.Histori)));

        main_viewpager.setAdapter(pageAdapter);
        // Refreshes the pager once the single fragment is in place.
        pageAdapter.notifyDataSetChanged();

        titleToolbar.setText(Language.getLanguage(Language.getLanguage(getString(R.string.Redeem_History))));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public void onBackPressed() {
        // The key is removed after the activity starts finishing. apply writes in the background,
        // so the removal may not be on disk yet when the next screen reads it.
        super.onBackPressed();
        sharedPreferences = getSharedPreferences("history_redeem_view_index", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("set_index_redeem");
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Goes through onBackPressed, so the saved index is cleared on this path too.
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
