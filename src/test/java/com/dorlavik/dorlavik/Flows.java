package com.dorlavik.dorlavik;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import backend.Backend;
import backend.Host;

/** Steps that several job tests begin with, taken through the app's own screens. */
final class Flows {
    /** A fresh backend and a first start, through the welcome slides to the login screen. */
    static Activity toLogin() {
        Backend.start();
        Host.launch(SplashActivity.class, null);
        Activity welcome = Host.runUntil(() -> Host.current instanceof WelcomeScreenActivity, 30000);
        ViewPager pager = Host.runUntil(() -> ((ViewPager) welcome.findViewById(R.id.imgSlider)).getAdapter() != null, 5000)
                .findViewById(R.id.imgSlider);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        welcome.findViewById(R.id.skip_button).performClick();
        return Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
    }

    /** Types the login and password on the login screen and taps its button; returns the screen reached. */
    static Activity login(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.phone_email_edittext)).setText(user);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return Host.runUntil(() -> Host.current != login, 15000);
    }

    /** Runs the app until a MainActivity newer than `before` (null: any) has been brought up, and returns it;
     *  the PIN lock it opens may already stand in front of it. */
    static Activity main(Activity before, long ms) {
        Host.runUntil(() -> Host.latest(MainActivity.class) != before, ms);
        return Host.latest(MainActivity.class);
    }

    /** Budi, a demo member of the seed, signed in and on the main screen. */
    static Activity signedIn() {
        return login(toLogin(), "budi@example.com", "rahasia1");
    }
}
