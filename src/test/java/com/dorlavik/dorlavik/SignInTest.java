/*
 * Robolectric tests that drive the sign-in screens against the in-process Backend and check where
 * each case leads. Most tests start from Flows.toLogin or Flows.signedIn, change member or
 * app_info data in Backend.current() before the step that reads it, then wait with Host.runUntil
 * for the screen they expect. The stored member is read back through Helper.getUserData, and mail
 * sent by the backend is read from the last entry of its gateway list. The private helpers at the
 * end fill in fields, tap buttons and return an EditText's error so each check is a single line.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dorlavik.dorlavik.helper.Helper;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void memberSignsInWithEmailAndPassword() {
        Activity main = Flows.signedIn();
        // The failure message carries the activity and the texts of the current screen, so a wrong
        // landing screen can be diagnosed from the report.
        assertTrue(main + "\n" + Host.texts(Host.current), main instanceof MainActivity);
        String[] member = new Helper(main).getUserData();
        // Fields 0, 1, 2 and 12 of the stored member array are joined with spaces and compared as
        // one string, so a mismatch in any of them shows the whole line at once.
        assertEquals("1 Budi Santoso 628111111111 membership", member[0] + " " + member[1] + " " + member[2] + " " + member[12]);
        // After sign-in the app must move on to the security code screen without further input.
        assertTrue(Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 5000) instanceof SecurityCodeActivity);
    }

    /** The login screen's own checks, a wrong password, and a phone number in place of the email. */
    @Test
    public void loginChecksFieldsAndPassword() {
        Activity login = Flows.toLogin();
        // With both fields empty, both errors must appear from one tap: the email field reports a
        // format error, not an empty-field error.
        type(login, "", "");
        assertEquals("Format email salah", error(login, R.id.phone_email_edittext));
        assertEquals("Kolom password harus diisi", error(login, R.id.password_edittext));
        // A value with an @ and nothing after it still fails the email format check.
        type(login, "budi@", "rahasia1");
        assertEquals("Format email salah", error(login, R.id.phone_email_edittext));
        type(login, "budi@example.com", "salah123");
        // A well-formed email with the wrong password passes the screen's own checks and is
        // refused by the backend with a toast.
        RegisterTest.toast("Nomor ponsel/email atau password salah");
        // The member's phone number is accepted in the email field with the right password.
        assertTrue(Flows.login(login, "628111111111", "rahasia1") instanceof MainActivity);
    }

    /** The member's state decides where the sign-in leads: email code, phone registration, or a refusal. */
    @Test
    public void loginRoutesByMemberState() {
        Activity login = Flows.toLogin();
        Member budi = Backend.current().member("1");
        // With the email unverified, sign-in sends a mail and opens the code screen instead of the
        // main screen.
        budi.email_verified = false;
        assertTrue(Flows.login(login, "budi@example.com", "rahasia1") instanceof VerificationCodeActivity);
        assertTrue(last().startsWith("MAIL to budi@example.com"));
        budi.email_verified = true;
        // Email verified but phone not: the sign-in leads to phone registration.
        budi.phone_verified = false;
        assertTrue(Flows.login(newLogin(), "budi@example.com", "rahasia1") instanceof RegisterPhoneActivity);
        // A past expiry date is refused with a toast even though the phone is still unverified, so
        // expiry wins over the phone route.
        budi.date_expired = "2020-01-01";
        type(newLogin(), "budi@example.com", "rahasia1");
        RegisterTest.toast("Masa keanggotaan Anda telah berakhir");
    }

    /** Facebook registers a new member (who then gives a phone); Google finds a member by email; GetAppInfo hides the buttons. */
    @Test
    public void facebookAndGoogleSignIn() throws Exception {
        Activity login = Flows.toLogin();
        // LoginManager is given a token and a profile (first name, email, picture URL) before the
        // Facebook button is tapped.
        LoginManager.setAccount("fb-token", new JSONObject("{\"first_name\":\"Rina\",\"email\":\"rina@example.com\","
                + "\"picture\":{\"data\":{\"url\":\"http://localhost:18080/img/rina.png\"}}}"));
        login.findViewById(R.id.loginButtonfb).performClick();
        // Waits up to 15000 for any screen other than login; a new Facebook member must be asked
        // for a phone.
        assertTrue(Host.runUntil(() -> Host.current != login, 15000) instanceof RegisterPhoneActivity);
        Member rina = Backend.current().memberByPhoneOrEmail("rina@example.com");
        // The backend records the new member with type_login "facebook", and the app stores that
        // same member id.
        assertEquals("facebook", rina.type_login);
        assertEquals(rina.member_id, new Helper(login).getUserData()[0]);

        Activity login2 = newLogin();
        GoogleSignIn.setAccount(new GoogleSignInAccount("g-token", "siti@example.com", "Siti", null));
        login2.findViewById(R.id.sign_in_button).performClick();
        // The screen opened by the Google button is waited for, then its result code and intent
        // are passed to login2 by hand so login2 handles the sign-in result.
        Activity hub = Host.runUntil(() -> Host.current != login2, 5000);
        shadowOf(login2).receiveResult(hub.getIntent(), shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        assertTrue(Flows.main(Host.latest(MainActivity.class), 15000) instanceof MainActivity);
        // The Google email matches seeded member "2", so no new member is made.
        assertEquals("2", new Helper(login2).getUserData()[0]);

        // Both social login flags are set to "0" before the splash runs, since the splash is what
        // reads app_info.
        Backend.current().seed.getJSONObject("app_info").put("google_login_android", "0").put("facebook_login", "0");
        newLogin();
        Host.launch(SplashActivity.class, null);
        Activity login3 = Host.runUntil(() -> Host.current instanceof LoginActivity, 30000);
        // Both social entries must be hidden (GONE), not merely disabled.
        assertEquals(View.GONE, login3.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, login3.findViewById(R.id.lineFacebook).getVisibility());
    }

    /** Forgotten password: the mailed code, then a new password that works at login while the old one no longer does;
     *  each screen's checks and the backend's refusals on the way. */
    @Test
    public void forgottenPasswordIsReplaced() {
        Activity login = Flows.toLogin();
        // The login_textview tap opens the forgotten-password screen.
        login.findViewById(R.id.login_textview).performClick();
        Activity forgot = Host.runUntil(() -> Host.current instanceof ForgotPasswordActivity, 5000);
        // The email field is checked locally first: empty, then without an @, each with its own
        // error.
        assertEquals("Kolom email harus diisi", send(forgot, R.id.email_edittext, "", R.id.send_button));
        assertEquals("Format email salah", send(forgot, R.id.email_edittext, "budi", R.id.send_button));
        // An unknown email passes the local checks; after the confirmation dialog the backend
        // refuses it with a toast.
        send(forgot, R.id.email_edittext, "nobody@example.com", R.id.send_button);
        RegisterTest.yes();
        RegisterTest.toast("Email atau nomor ponsel tidak terdaftar");
        send(forgot, R.id.email_edittext, "budi@example.com", R.id.send_button);
        RegisterTest.yes();
        Activity code = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity, 5000);
        assertTrue(last().startsWith("MAIL to budi@example.com"));
        // The wrong code is chosen so it can never equal the real one: if the last mailed code is
        // "000000" it sends "111111", otherwise "000000".
        send(code, R.id.verification_edittext, "000000".equals(lastCode()) ? "111111" : "000000", R.id.verification_button);
        RegisterTest.yes();
        RegisterTest.toast("Kode verifikasi salah");
        // lastCode reads the code from the same mail, so the right code moves on to the
        // new-password screen.
        send(code, R.id.verification_edittext, lastCode(), R.id.verification_button);
        RegisterTest.yes();
        Activity pw = Host.runUntil(() -> Host.current instanceof NewPasswordActivity, 5000);
        ((EditText) pw.findViewById(R.id.confirm_password_edittext)).setText("baru1234");
        // The confirmation already holds "baru1234"; a five-character password gets an error whose
        // text must contain "6".
        assertTrue(send(pw, R.id.password_edittext, "baru1", R.id.change_button).contains("6"));
        // A long enough password that differs from the confirmation puts the error on the
        // confirmation field, not on the password field.
        send(pw, R.id.password_edittext, "baru12345", R.id.change_button);
        assertEquals("Konfirmasi password tidak sama", error(pw, R.id.confirm_password_edittext));
        send(pw, R.id.password_edittext, "baru1234", R.id.change_button);
        RegisterTest.yes();
        login = Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        // The backend stores the new password, and the old one is refused at the next login.
        assertEquals("baru1234", Backend.current().member("1").password);
        type(login, "budi@example.com", "rahasia1");
        RegisterTest.toast("Nomor ponsel/email atau password salah");
        assertTrue(Flows.login(login, "budi@example.com", "baru1234") instanceof MainActivity);
    }

    /** With registration approval on, the login screen links to the expired-member page from the backend. */
    @Test
    public void expiredMemberInfoFromLogin() throws Exception {
        Flows.toLogin();
        // The approval flag is set before the splash so the login screen it leads to shows the
        // expired-member link.
        Backend.current().seed.getJSONObject("app_info").put("have_registration_approval", "1");
        Host.launch(SplashActivity.class, null);
        Activity login = Host.runUntil(() -> Host.current instanceof LoginActivity, 30000);
        login.findViewById(R.id.layout_member_expired_info).performClick();
        Activity info = Host.runUntil(() -> Host.current instanceof ExpiredMemberInfoActivity, 5000);
        android.webkit.WebView web = info.findViewById(R.id.viewer_webview);
        // The WebView is polled until loadData has given it content; only then can its text be
        // checked.
        Host.runUntil(() -> shadowOf(web).getLastLoadData() != null, 5000);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Akun belum disetujui atau kedaluwarsa"));
    }

    /** Sign out from the menu clears the stored member and the next start lands on login; a session over (2399) does the same. */
    @Test
    public void signOutAndSessionOver() {
        // Flows.pin gets past the PIN step with "123456" so the drawer menu can be used.
        MainActivity main = (MainActivity) Flows.pin(Flows.signedIn(), "123456");
        // Drawer entry "10" signs out once its dialog is confirmed.
        menu(main, "10");
        RegisterTest.yes();
        Activity login = Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        assertTrue(main.isFinishing());
        // Sign-out clears the stored member, so a fresh splash has nothing to restore and goes to
        // login.
        assertNull(new Helper(login).getUserData());
        Host.launch(SplashActivity.class, null);
        login = Host.runUntil(() -> Host.current instanceof LoginActivity, 30000);
        assertTrue(login instanceof LoginActivity);

        main = (MainActivity) Flows.pin(Flows.login(login, "budi@example.com", "rahasia1"), "123456");
        // With every backend session cleared, the next call made with the old session gets the
        // session-over toast; the app then clears the stored member just as a sign-out does.
        Backend.current().sessions.clear();
        menu(main, "10");
        RegisterTest.yes();
        RegisterTest.toast("Sesi Anda telah berakhir");
        login = Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        assertNull(new Helper(login).getUserData());
    }

    /** A new start with a member stored refreshes the profile and routes by it; a member the backend no longer knows goes to login. */
    @Test
    public void restartWithStoredMember() {
        Flows.signedIn();
        // A stored member and an intact profile lead the splash straight to the main screen.
        Host.launch(SplashActivity.class, null);
        assertTrue(Flows.main(Host.latest(MainActivity.class), 30000) instanceof MainActivity);
        Member budi = Backend.current().member("1");
        // The profile is fetched again at each start, so turning off phone verification on the
        // backend alone reroutes to phone registration.
        budi.phone_verified = false;
        Host.launch(SplashActivity.class, null);
        assertTrue(Host.runUntil(() -> Host.current instanceof RegisterPhoneActivity, 30000) instanceof RegisterPhoneActivity);
        // Once the member is removed from the backend, the start falls back to login and clears
        // what was stored.
        Backend.current().members.remove(budi);
        Host.launch(SplashActivity.class, null);
        Activity login = Host.runUntil(() -> Host.current instanceof LoginActivity, 30000);
        assertTrue(login instanceof LoginActivity);
        assertNull(new Helper(login).getUserData());
    }


    /** Taps the drawer entry with the given menu id. */
    private static void menu(Activity main, String id) {
        // Every group is checked and each one whose id matches is clicked, with position and id
        // both i; if none matches, nothing is tapped.
        ExpandableListView list = main.findViewById(R.id.main_menu_expandble);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
            if (((MenuNavigationModel) list.getExpandableListAdapter().getGroup(i)).getId().equals(id)) list.performItemClick(null, i, i);
    }

    /**
     * Fills in the user field, then types the password and taps login through send.
     */
    private static void type(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.phone_email_edittext)).setText(user);
        send(login, R.id.password_edittext, password, R.id.login_button);
    }

    /** Types text into a field, taps the button and returns the field's error. */
    private static String send(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(button).performClick();
        return error(a, field);
    }

    /**
     * Returns the last six characters of the latest gateway entry; for an entry ending in
     * "...482913" it returns "482913".
     */
    private static String lastCode() {
        String l = last();
        return l.substring(l.length() - 6);
    }

    /**
     * Returns null when the field has no error set, so a passing check can be told from a message.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Latest message the backend sent; an empty gateway list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String last() {
        List<String> g = Backend.current().gateway;
        return g.get(g.size() - 1);
    }

    /** Back on the login screen, as after leaving the screen a sign-in led to. */
    private static Activity newLogin() {
        // A new LoginActivity is built and taken through setup, and it becomes Host.current so
        // later waits compare against it.
        return Host.current = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }
}
