/*
 * Sets up a toolbar whose up arrow closes the screen, picks an image URL from the launching intent
 * or the stored member data, and hands it to Glide to load into the single ImageView.
 */
package com.dorlavik.dorlavik;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

/**
 * Shows a QR code image: with type "home" the signed-in member's (qrcode_link of the member row),
 * with type "deal" the image passed as img_barcode.
 */
public class MyQRCodeActivity extends MSAppCompatActivity {

    Helper helper;
    Toolbar main_toolbar;
    TextView titleToolbar;
    ImageView qrcode_imageview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);

        helper = new Helper(getApplicationContext());

        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        qrcode_imageview = (ImageView) findViewById(R.id.qrcode_imageview);

        titleToolbar.setText(Language.getLanguage(getString(R.string.QR_Codeku)));
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry extras, since getString is called on them without a null
        // check.
        Bundle extras = getIntent().getExtras();
        String qrcode_url = "";
        // Calling equalsIgnoreCase on the literal means a missing type, or any type other than
        // "deal", takes the member branch, not only "home".
        if ("deal".equalsIgnoreCase(extras.getString("type"))) {
            qrcode_url = extras.getString("img_barcode");
        } else {
            String[] userdata = helper.getUserData();
            // With no stored member data the URL stays at its initial value.
            if (userdata != null) {
                // Index 6 of the user data is the member's qrcode_link.
                qrcode_url = userdata[6];
            }
        }

        // Glide loads the image off the main thread and ties the request to this activity's
        // lifecycle.
        Glide.with(this).load(qrcode_url).into(qrcode_imageview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
