/*
 * Robolectric tests of app start-up, launching SplashActivity against a backend started fresh by
 * Backend.start(). Each test sets the backend's state (app_info language, or a stopped server)
 * before the launch, then follows the screens with Host.runUntil. The first test covers the
 * welcome slides and their skip on the next start; the second covers the no-connection dialog and
 * its retry.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** First run: splash chain, welcome slides from the backend, continue → login in the server's language;
     *  the next start skips the slides. */
    @Test
    public void firstRunShowsWelcomeThenLoginInTheServersLanguage() throws Exception {
        // The server language is set before the splash runs, so the login texts are expected in
        // English.
        Backend.start().seed.getJSONObject("app_info").put("language", "en");
        Host.launch(SplashActivity.class, null);
        Activity welcome = Host.runUntil(() -> Host.current instanceof WelcomeScreenActivity, 30000);
        // Waits until the slider has an adapter, since the slides come from the backend, then
        // reads the pager from that screen.
        ViewPager pager = Host.runUntil(() -> ((ViewPager) welcome.findViewById(R.id.imgSlider)).getAdapter() != null, 5000)
                .findViewById(R.id.imgSlider);
        assertEquals(3, pager.getAdapter().getCount());
        // Moves to the last of the three slides before tapping skip.
        pager.setCurrentItem(2);
        welcome.findViewById(R.id.skip_button).performClick();
        Activity login = Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        assertTrue(Host.texts(login), Host.texts(login).contains("Click here to create a new password"));

        Host.launch(SplashActivity.class, null);
        // A second start must go from the splash straight to login, with no welcome slides.
        assertTrue(Host.runUntil(() -> !(Host.current instanceof SplashActivity), 30000) instanceof LoginActivity);
    }

    /** No server: the splash shows its own message; its retry resumes the start once the server is there. */
    @Test
    public void unreachableServerShowsMessageWithRetry() throws Exception {
        // The backend is started and then stopped, so the splash finds no server.
        Backend.start().stop();
        Host.launch(SplashActivity.class, null);
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Tidak ada koneksi internet"));
        // The server is brought back before retry is tapped, so the retry must carry on to the
        // welcome screen.
        Backend.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity a = Host.runUntil(() -> Host.current instanceof WelcomeScreenActivity, 30000);
        assertTrue(a + Host.texts(a), a instanceof WelcomeScreenActivity);
    }
}
