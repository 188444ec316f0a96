package com.dorlavik.dorlavik;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import backend.Backend;
import backend.Host;

import static org.robolectric.Shadows.shadowOf;

/** Steps that several job tests take, through the app's own screens. */
final class Flows {
    static final int[] PAD = {R.id.pad_0_linearlayout, R.id.pad_1_linearlayout, R.id.pad_2_linearlayout, R.id.pad_3_linearlayout,
            R.id.pad_4_linearlayout, R.id.pad_5_linearlayout, R.id.pad_6_linearlayout, R.id.pad_7_linearlayout, R.id.pad_8_linearlayout, R.id.pad_9_linearlayout};

    /** Types the PIN on the security code pad the caller started for result; once the pad accepts it and finishes,
     *  its result goes back to the caller, which is returned. A pad that stays open (a refused PIN) is returned. */
    static Activity pin(Activity caller, String code) {
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity && !Host.current.isFinishing(), 5000);
        for (char c : code.toCharArray()) pad.findViewById(PAD[c - '0']).performClick();
        Host.runUntil(pad::isFinishing, 5000);
        if (!pad.isFinishing()) return pad;
        shadowOf(caller).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        Host.current = caller;
        Host.run(300);
        return caller;
    }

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
