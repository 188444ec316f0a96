/*
 * Activity that only sets activity_radio_button as its content; it reads no extras and sets no
 * result.
 */
package com.dorlavik.dorlavik.form;

import android.os.Bundle;

import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

public class RadioButtonActivity extends MSAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_button);
    }
}
