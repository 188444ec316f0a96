package com.dorlavik.dorlavik;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Host;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void memberSignsInWithEmailAndPassword() {
        Activity main = Flows.signedIn();
        Host.run(3000);
        assertTrue(main + "\n" + Host.texts(Host.current), main instanceof MainActivity);
    }
}
