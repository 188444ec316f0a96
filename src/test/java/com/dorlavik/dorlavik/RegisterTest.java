package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorlavik.dorlavik.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /** Login → register form → email code → phone screen → SMS code → new PIN twice → PIN lock → main; then a later login. */
    @Test
    public void newMemberRegistersVerifiesAndSetsPin() {
        Activity reg = toRegister();
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "rahasia3");
        reg.findViewById(R.id.female_radiobutton).performClick();
        ((CheckBox) reg.findViewById(R.id.confirm_checkbox)).setChecked(true);
        reg.findViewById(R.id.register_button).performClick();
        yes();
        Activity email = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity, 10000);
        Member m = Backend.current().memberByPhoneOrEmail("rina@example.com");
        assertEquals("6281333333333", m.phone);
        assertEquals("female", m.gender);
        String[] row = new Helper(reg).getUserData();
        assertEquals(m.member_id, row[0]);
        assertEquals("+6281333333333", row[2]);

        code(email, last("rina@example.com"));
        Activity phone = Host.runUntil(() -> Host.current instanceof RegisterPhoneActivity, 10000);
        assertTrue(m.email_verified);
        assertEquals("+6281333333333", ((EditText) phone.findViewById(R.id.phone_edittext)).getText().toString());
        phone.findViewById(R.id.verification_button).performClick();
        yes();
        Activity sms = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity && Host.current != email, 10000);
        code(sms, last("6281333333333"));

        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        assertTrue(m.phone_verified);
        PinTest.pin(pad, "246810");
        PinTest.pin(pad, "246810");
        Activity main = Host.runUntil(() -> Host.current instanceof MainActivity, 10000);
        assertEquals("246810", m.pin);
        PinTest.unlock(main, "246810");

        Activity login = Host.launch(LoginActivity.class, new Intent());
        assertTrue(Flows.login(login, "rina@example.com", "rahasia3") instanceof MainActivity);
    }

    static Activity toRegister() {
        Flows.toLogin().findViewById(R.id.register_button).performClick();
        return Host.runUntil(() -> Host.current instanceof RegisterActivity
                && ((Spinner) Host.current.findViewById(R.id.spinCodeCountry)).getAdapter() != null, 10000);
    }

    static void fill(Activity a, String name, String email, String phone, String pw, String confirm) {
        ((EditText) a.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) a.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) a.findViewById(R.id.phone_edittext)).setText(phone);
        ((EditText) a.findViewById(R.id.password_edittext)).setText(pw);
        ((EditText) a.findViewById(R.id.confirm_password_edittext)).setText(confirm);
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The code in the gateway's last message to that address or number. */
    static String last(String to) {
        String code = null;
        for (String line : Backend.current().gateway) if (line.contains(to)) code = line.substring(line.length() - 6);
        return code;
    }

    static void code(Activity a, String code) {
        ((EditText) a.findViewById(R.id.verification_edittext)).setText(code);
        a.findViewById(R.id.verification_button).performClick();
        yes();
    }
}
