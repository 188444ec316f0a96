/*
 * Shows one merchant's details, all taken from the launching Intent's extras, and offers actions
 * on them. onCreate binds the views and fills in the text and logo. It wires up dialing, email,
 * navigation and payment. It shows the map only when the cached "app_info" map allows it. When it
 * does, getMapAsync later calls onMapReady, which centres the camera on merchant_latlng and drops
 * a marker there. The click handlers read extras again when clicked rather than copying the
 * values, so they depend on the extras field staying set for the whole life of the screen.
 */
package com.dorlavik.dorlavik.merchant;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import id.co.ittron.multilanguage.Language;

import java.util.HashMap;

public class MerchantDetailActivity extends MSAppCompatActivity implements OnMapReadyCallback {
    Bundle extras;
    GoogleMap google_map;
    LatLng merchant_latlng;
    SupportMapFragment map_fragment;
    TextView address_textview, email_textview, merchant_textview, phone_textview, province_textview;
    CircleImageView merchant_imageview;
    Toolbar main_toolbar;
    Button navigation_btn, pay_btn;
    /**
     * Boxed Doubles, filled from the primitive getDouble results by autoboxing.
     */
    Double latitude, longitude;
    Helper helper;
    LinearLayout lineMap;
    TextView titleToolbar;
    ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_detail);

        helper = new Helper(getApplicationContext());
        titleToolbar = findViewById(R.id.txt_toolbar);
        main_toolbar = findViewById(R.id.main_toolbar);
        lineMap = findViewById(R.id.lineMap);
        map_fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        merchant_imageview = findViewById(R.id.merchant_imageview);
        merchant_textview = findViewById(R.id.merchant_textview);
        phone_textview = findViewById(R.id.phone_textview);
        email_textview = findViewById(R.id.email_textview);
        address_textview = findViewById(R.id.address_textview);
        province_textview = findViewById(R.id.province_textview);
        navigation_btn = findViewById(R.id.navigation_btn);
        pay_btn = findViewById(R.id.pay_btn);
        scroll = findViewById(R.id.scroll);

        extras = getIntent().getExtras();
        // Bundle.getDouble returns 0.0 when the key is missing, so a missing coordinate becomes
        // 0.0 rather than null.
        latitude = extras.getDouble("latitude");
        longitude = extras.getDouble("longitude");

        // The logo is loaded only for a non-null, non-empty URL; otherwise the image view keeps
        // whatever its layout defines.
        if (extras.getString("image_url") != null && !extras.getString("image_url").equalsIgnoreCase("")) {
            Glide.with(getBaseContext()).load(extras.getString("image_url")).into(merchant_imageview);
        }

        merchant_textview.setText(extras.getString("merchant_name"));
        phone_textview.setText(extras.getString("merchant_phone"));
        email_textview.setText(extras.getString("merchant_email"));
        address_textview.setText(extras.getString("merchant_address"));
        province_textview.setText(extras.getString("merchant_province"));

        // Button labels come from the localized string, translated through Language.getLanguage
        // and then upper-cased.
        pay_btn.setText(Language.getLanguage(getString(R.string.Pembayaran)).toUpperCase());
        navigation_btn.setText(Language.getLanguage(getString(R.string.Navigasi_arah)).toUpperCase());

        titleToolbar.setText(extras.getString("merchant_name"));

        //toolbar
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // merchant_latlng is read later by onMapReady, so it must be set before getMapAsync is
        // called further down.
        if (latitude != null) {
            merchant_latlng = new LatLng(latitude, longitude);
        }

        navigation_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is built as "daddr=lat,lng"; for example, latitude -6.2 and
                // longitude 106.8 give "daddr=-6.2,106.8". setClassName then points the view
                // intent at the Google Maps app's activity directly.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + extras.getDouble("latitude") + "," + extras.getDouble("longitude")));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });

        phone_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed.
                intent.setData(Uri.parse("tel:" + extras.getString("merchant_phone")));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        email_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The ACTION_SENDTO "mailto:" selector narrows the apps that can handle the
                // ACTION_SEND intent to email clients.
                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                selectorIntent.setData(Uri.parse("mailto:"));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{extras.getString("merchant_email")});

                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                emailIntent.setSelector(selectorIntent);

                // Checking resolveActivity first means that, when no email app exists, the user
                // sees a toast instead of startActivity failing.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.Maaf_tidak_ada_aplikasi_untuk_mengirim_email)), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The pay button is visible only when helper.isMerchantPayQR() returns true.
        if (helper.isMerchantPayQR()) {

            pay_btn.setVisibility(View.VISIBLE);
        } else {
            pay_btn.setVisibility(View.GONE);
        }

        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent merchant_pay_intent = new Intent(getBaseContext(), MerchantPayActivity.class);
                merchant_pay_intent.putExtra("merchant_name", extras.getString("merchant_name"));
                // The logo URL is passed on under a different key, "merchant_image", which
                // MerchantPayActivity reads.
                merchant_pay_intent.putExtra("merchant_image", extras.getString("image_url"));
                merchant_pay_intent.putExtra("merchant_id", extras.getString("merchant_id"));
                merchant_pay_intent.putExtra("merchant_branch_id", extras.getString("merchant_branch_id"));
                merchant_pay_intent.putExtra("merchant_branch_name", extras.getString("merchant_branch_name"));
                startActivity(merchant_pay_intent);
            }
        });

        // The map area and the navigation button are shown only when the cached app_info map has
        // "have_geocoding_api_key" equal to "1". Only in that case is getMapAsync called, so
        // onMapReady never runs otherwise.
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> app_info_hashmap = Hawk.get("app_info");
            String app_have_map = app_info_hashmap.get("have_geocoding_api_key");

            if (app_have_map.equalsIgnoreCase("1")) {
                lineMap.setVisibility(View.VISIBLE);
                navigation_btn.setVisibility(View.VISIBLE);
                map_fragment.getMapAsync(this);
            } else {
                // With the map hidden, the scroll view is resized to fill its parent so that the
                // details take the freed space.
                LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
                scroll.setLayoutParams(scrollParams);
                lineMap.setVisibility(View.GONE);
                navigation_btn.setVisibility(View.GONE);
            }
        }else{
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
            scroll.setLayoutParams(scrollParams);
            lineMap.setVisibility(View.GONE);
            // This branch uses INVISIBLE instead of GONE, so the navigation button keeps its space
            // in the layout.
            navigation_btn.setVisibility(View.INVISIBLE);
        }
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        google_map = googleMap;
        try {
            google_map.animateCamera(CameraUpdateFactory.newLatLngZoom(merchant_latlng, 16.0f));
            google_map.addMarker(new MarkerOptions().position(merchant_latlng).draggable(false).title(extras.getString("merchant_name")));
        }catch(Exception e){
            merchant_latlng = new LatLng(Double.parseDouble("0"), Double.parseDouble("0"));
            google_map.animateCamera(CameraUpdateFactory.newLatLngZoom(merchant_latlng, 16.0f));
            google_map.addMarker(new MarkerOptions().position(merchant_latlng).draggable(false).title(extras.getString("merchant_name")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        switch(item.getItemId()){
            // The toolbar's up arrow, enabled in onCreate, is treated like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
