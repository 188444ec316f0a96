package com.dorlavik.dorlavik;

import android.app.Application;

import com.github.ajalt.reprint.core.Reprint;
import com.github.tamir7.contacts.Contacts;
import com.orhanobut.hawk.Hawk;

/** Initialises the libraries the screens use without setting them up themselves. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Hawk.init(this).build();
        Reprint.initialize(this);
        Contacts.initialize(this);
    }
}
