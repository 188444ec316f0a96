package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.dorlavik.dorlavik.helper.Helper;
import com.tozny.crypto.android.AesCbcWithIntegrity;

import id.co.ittron.multilanguage.Language;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /** A member without a PIN signs in on a fingerprint device: new PIN, a confirmation that differs, the right one;
     *  the PIN is kept encrypted with the splash's key, and the next lock opens by a touch that returns it. */
    @Test
    public void newPinIsStoredEncryptedAndAFingerTouchReturnsIt() throws Exception {
        Activity login = Flows.toLogin();
        Member budi = Backend.current().member("1");
        budi.pin = null;
        budi.first_login = true;
        ShadowFingerprintManager finger = device();
        Flows.login(login, "budi@example.com", "rahasia1");
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pin(pad, "111222");
        pin(pad, "111333");
        RegisterTest.toast("Maaf, PIN Security Code anda tidak cocok, silakan ulangi kembali");
        Activity before = Host.latest(MainActivity.class);
        pin(pad, "111222");
        Activity main = Flows.main(before, 10000);
        assertEquals("111222", budi.pin);
        Helper helper = new Helper(main);
        assertEquals("111222", AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(helper.getSecurityCode()),
                AesCbcWithIntegrity.keys(helper.getSecurityKey())));
        assertTrue(helper.isFingerEnabled());

        Activity lock = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        Activity touch = Host.runUntil(() -> Host.current instanceof FingerActivity, 10000);
        finger.authenticationSucceeds();
        handBack(lock, touch);
        Host.runUntil(lock::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals("111222", shadowOf(lock).getResultIntent().getStringExtra("security_code"));
    }

    /** The PIN lock (the same check a payment asks for): digits and DEL, a wrong PIN refused with the backend's
     *  message, the right one lets the member in; back on an empty pad closes the app. */
    @Test
    public void lockRefusesAWrongPinAndLetsTheRightOneIn() {
        Activity main = Flows.signedIn();
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pin(pad, "12");
        assertEquals("●", text(pad, R.id.char_2_textview));
        assertEquals("-", text(pad, R.id.char_3_textview));
        pin(pad, "D");
        assertEquals("-", text(pad, R.id.char_1_textview));
        pin(pad, "999999");
        RegisterTest.toast("PIN yang Anda masukkan salah");
        assertFalse(pad.isFinishing());
        assertEquals("-", text(pad, R.id.char_6_textview));
        pin(pad, "123456");
        Host.runUntil(pad::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        handBack(main, pad);
        assertFalse(main.isFinishing());

        Activity next = Host.launch(MainActivity.class, new Intent());
        Activity again = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity && Host.current != pad, 10000);
        again.onBackPressed();
        handBack(next, again);
        assertTrue(next.isFinishing());
    }

    /** Profile → change PIN: a wrong old PIN is refused, the right one leads to the new PIN and its confirmation. */
    @Test
    public void memberChangesThePinFromTheProfile() {
        Activity profile = toProfile(false);
        profile.findViewById(R.id.security_code_btn).performClick();
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pin(pad, "000000");
        RegisterTest.toast("PIN yang Anda masukkan salah");
        pin(pad, "123456");
        Host.runUntil(() -> text(pad, R.id.title_textview).equals(Language.getLanguage(pad.getString(R.string.new_security_code))), 10000);
        pin(pad, "908070");
        pin(pad, "908070");
        Host.runUntil(pad::isFinishing, 10000);
        assertEquals("908070", Backend.current().member("1").pin);
    }

    /** Forgotten PIN: reset on the lock → SMS code (a resend makes the first one stale) → a new PIN, which then opens the lock. */
    @Test
    public void forgottenPinIsResetWithTheSmsCode() {
        Flows.signedIn();
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pad.findViewById(R.id.forgot_textview).performClick();
        RegisterTest.yes();
        Activity sms = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity, 10000);
        String stale = RegisterTest.last("628111111111");
        sms.findViewById(R.id.resend_verification_textview).performClick();
        RegisterTest.yes();
        Host.runUntil(() -> Backend.current().gateway.size() == 2, 10000);
        RegisterTest.code(sms, stale);
        RegisterTest.toast("Kode verifikasi salah");
        Activity first = Host.latest(MainActivity.class);
        RegisterTest.code(sms, RegisterTest.last("628111111111"));
        Flows.main(first, 10000);
        Activity reset = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity && !Host.current.isFinishing(), 10000);
        Activity before = Host.latest(MainActivity.class);
        pin(reset, "445566");
        pin(reset, "445566");
        Activity main = Flows.main(before, 10000);
        assertEquals("445566", Backend.current().member("1").pin);
        unlock(main, "445566");
        assertFalse(main.isFinishing());
    }

    /** Profile → fingerprint on: the PIN, then a touch; a failed touch shows the screen's message. */
    @Test
    public void profileTurnsTheFingerprintOn() throws Exception {
        Activity profile = toProfile(true);
        ShadowFingerprintManager finger = device();
        profile.findViewById(R.id.fingerprint_btn).performClick();
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        pin(pad, "123456");
        handBack(profile, pad);
        Activity touch = Host.runUntil(() -> Host.current instanceof FingerActivity, 10000);
        finger.authenticationFails();
        assertEquals("Jari tidak dikenal / belum terdaftar", text(touch, R.id.status_textview));
        Helper helper = new Helper(touch);
        assertFalse(helper.isFingerEnabled());
        finger.authenticationSucceeds();
        Host.runUntil(touch::isFinishing, 10000);
        assertTrue(helper.isFingerEnabled());
        assertEquals("123456", AesCbcWithIntegrity.decryptString(new AesCbcWithIntegrity.CipherTextIvMac(helper.getSecurityCode()),
                AesCbcWithIntegrity.keys(helper.getSecurityKey())));
    }

    /** Budi signed in, past the lock, on his profile (on a fingerprint device after the lock, if asked). */
    static Activity toProfile(boolean finger) {
        Activity main = Flows.signedIn();
        unlock(main, "123456");
        if (finger) device();
        main.findViewById(R.id.profile_imageview).performClick();
        return Host.runUntil(() -> Host.current instanceof ProfileActivity, 10000);
    }

    static ShadowFingerprintManager device() {
        ShadowFingerprintManager f = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(true);
        f.setDefaultFingerprints(1);
        return f;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the digits ("D" for DEL) on the PIN pad. */
    static void pin(Activity pad, String keys) {
        for (char c : keys.toCharArray())
            pad.getWindow().getDecorView().findViewWithTag(c == 'D' ? "DEL" : String.valueOf(c)).performClick();
        Host.run(300);
    }

    /** Hands the finished screen's result back to the one that started it. */
    static void handBack(Activity to, Activity from) {
        Host.runUntil(from::isFinishing, 10000);
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        Host.current = to;
        Host.run(300);
    }

    /** The PIN lock main opens: types the PIN and hands the pad's result back to main. */
    static void unlock(Activity main, String digits) {
        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity && !Host.current.isFinishing(), 10000);
        pin(pad, digits);
        handBack(main, pad);
    }
}
