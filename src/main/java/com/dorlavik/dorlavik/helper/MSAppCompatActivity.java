package com.dorlavik.dorlavik.helper;

import android.support.v7.app.AppCompatActivity;

/** Common base of the app's signed-in screens. */
public class MSAppCompatActivity extends AppCompatActivity {
}
