package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Host;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /** Taps the digits on the PIN pad. */
    static void pin(Activity pad, String digits) {
        for (char c : digits.toCharArray()) pad.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
    }

    /** The PIN lock main opens: types the PIN and hands the pad's result back to main. */
    static void unlock(Activity main, String digits) {
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pin(pad, digits);
        Host.runUntil(pad::isFinishing, 10000);
        shadowOf(main).receiveResult(new Intent(main, SecurityCodeActivity.class), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        Host.current = main;
    }
}
