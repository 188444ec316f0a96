/*
 * Robolectric tests for sign-up and verification: the full registration through the email code,
 * the phone SMS code and a new PIN; the back office's extra fields; the form's checks and the
 * backend's refusals; and code resend with its cooldown. Codes are never read from a screen:
 * last() takes them from Backend.current().gateway as the final six characters of the latest
 * message to an address or number. The helpers fill the fixed fields (fill also fills the required
 * city field so that the other checks can be reached), accept the latest confirm dialog with
 * yes(), and wait for toasts, field errors or web data. Each test checks both the screens and the
 * member record the backend holds.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavik.dorlavik.form.CheckBoxActivity;
import com.dorlavik.dorlavik.form.RadioButtonActivity;
import com.dorlavik.dorlavik.helper.Helper;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import backend.Backend;
import backend.Host;
import backend.Member;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /** Login → register form → email code → phone screen → SMS code → new PIN twice → PIN lock → main; then a later login. */
    @Test
    public void newMemberRegistersVerifiesAndSetsPin() {
        Activity reg = toRegister();
        reg.findViewById(R.id.confirm_textview).performClick();
        Activity terms = Host.runUntil(() -> Host.current instanceof ViewerActivity, 10000);
        // web() stays null until the viewer has loaded its HTML, so the check waits for that
        // first.
        Host.runUntil(() -> web(terms) != null, 10000);
        assertTrue(web(terms), web(terms).contains("Dengan mendaftar"));
        // The phone number is typed without the leading 0 or 62; the country prefix comes from the
        // form.
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "rahasia3");
        reg.findViewById(R.id.female_radiobutton).performClick();
        reg.findViewById(R.id.et_birthday).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months start at 0, so (1995, 9, 4) is 4 October 1995, stored as "1995-10-04" and on the
        // device as "04-10-1995".
        date.updateDate(1995, 9, 4);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ((EditText) reg.findViewById(R.id.referralcode_edittext)).setText("8111111111");
        ((CheckBox) reg.findViewById(R.id.confirm_checkbox)).setChecked(true);
        reg.findViewById(R.id.register_button).performClick();
        yes();
        Activity email = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity, 10000);
        Member m = Backend.current().memberByPhoneOrEmail("rina@example.com");
        // Stored as 62 + 81333333333 = "6281333333333"; the device copy in Helper carries a "+" in
        // front.
        assertEquals("6281333333333", m.phone);
        assertEquals("female", m.gender);
        assertEquals("1995-10-04", m.date_of_birth);
        assertEquals("1", m.referred_by);
        // In Helper's row, index 0 is the member id, 2 the phone number and 10 the birth date.
        String[] row = new Helper(reg).getUserData();
        assertEquals(m.member_id, row[0]);
        assertEquals("+6281333333333", row[2]);
        assertEquals("04-10-1995", row[10]);

        code(email, last("rina@example.com"));
        Activity phone = Host.runUntil(() -> Host.current instanceof RegisterPhoneActivity, 10000);
        assertTrue(m.email_verified);
        assertEquals("+6281333333333", ((EditText) phone.findViewById(R.id.phone_edittext)).getText().toString());
        phone.findViewById(R.id.verification_button).performClick();
        yes();
        // The email screen is still a VerificationCodeActivity, so the wait excludes it; without
        // that it would return at once.
        Activity sms = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity && Host.current != email, 10000);
        code(sms, last("6281333333333"));

        Activity pad = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 10000);
        assertTrue(m.phone_verified);
        // The new PIN is typed twice, once to set it and once to confirm it.
        PinTest.pin(pad, "246810");
        PinTest.pin(pad, "246810");
        // Flows.main is passed null here, so there is no earlier main screen to tell apart.
        Activity main = Flows.main(null, 10000);
        assertEquals("246810", m.pin);
        PinTest.unlock(main, "246810");
        assertFalse(main.isFinishing());

        Activity login = Host.launch(LoginActivity.class, new Intent());
        assertTrue(Flows.login(login, "rina@example.com", "rahasia3") instanceof MainActivity);
    }

    /** The back office's extra fields (seed form), one of each type: the required one left empty is refused by the app
     *  and nothing is sent; answered (through the checkbox and radio screens, the date and time dialogs, the multiple
     *  choice spinner, the rating and the file chooser), they reach the backend with the new member, then email
     *  verification follows. */
    @Test
    public void extraFieldsAreCheckedAndSentWithTheNewMember() {
        Activity reg = toRegister();
        ViewGroup form = reg.findViewById(R.id.lineForm);
        // The extra form is visible because the seed defines fields for it.
        assertEquals(View.VISIBLE, form.getVisibility());
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "rahasia3");
        ((CheckBox) reg.findViewById(R.id.confirm_checkbox)).setChecked(true);
        // Extra fields are found by a tag made of the field name followed by "**-".
        EditText city = form.findViewWithTag("city**-");
        assertEquals("Kota domisili", city.getHint().toString());
        // fill() set the city, so it is cleared here to leave the required field empty.
        city.setText("");
        reg.findViewById(R.id.register_button).performClick();
        yes();
        toast("Kota domisili belum diisi");
        // The half-second pause gives any request time to arrive before the check that no member
        // was created.
        Host.run(500);
        assertNull(Backend.current().memberByPhoneOrEmail("rina@example.com"));

        city.setText("Bandung");
        Spinner occupation = form.findViewWithTag("occupation**-").findViewById(R.id.spinList);
        // Selecting without animation, then waiting until the spinner has drawn "Wiraswasta" as
        // its selected view.
        occupation.setSelection(1, false);
        Host.runUntil(() -> occupation.getSelectedView() != null
                && "Wiraswasta".equals(((TextView) occupation.getSelectedView()).getText().toString()), 5000);
        EditText hobby = form.findViewWithTag("hobby**-");
        assertEquals("Hobi", hobby.getHint().toString());
        ((View) hobby.getParent()).performClick();
        Activity box = Host.runUntil(() -> Host.current instanceof CheckBoxActivity, 10000);
        ViewGroup options = box.findViewById(R.id.lineCheckBox);
        assertEquals("Membaca", ((CheckBox) options.getChildAt(0)).getText().toString());
        // Checks the second option, confirms through the menu, then hands the result back to the
        // registration screen.
        options.getChildAt(1).performClick();
        shadowOf(box).clickMenuItem(R.id.menu_check);
        TopupTest.back(box, reg);
        assertEquals("Olahraga", hobby.getText().toString());

        ((EditText) form.findViewWithTag("children**-")).setText("2");
        ((EditText) form.findViewWithTag("address**-")).setText("Jl. Merdeka 1");
        ((EditText) form.findViewWithTag("office_email**-")).setText("rina@kantor.com");
        ((View) form.findViewWithTag("anniversary**-").getParent()).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // (2020, 1, 14) is 14 February 2020, sent as "14-02-2020".
        date.updateDate(2020, 1, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((View) form.findViewWithTag("contact_time**-").getParent()).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // (9, 5) is sent as "9:5", without zero padding.
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditText marital = form.findViewWithTag("marital**-");
        ((View) marital.getParent()).performClick();
        Activity radio = Host.runUntil(() -> Host.current instanceof RadioButtonActivity, 10000);
        ((RadioGroup) radio.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        shadowOf(radio).clickMenuItem(R.id.menu_check);
        TopupTest.back(radio, reg);
        assertEquals("Menikah", marital.getText().toString());
        form.findViewWithTag("interest**-").findViewById(R.id.multiSpinner).performClick();
        android.app.AlertDialog multi = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Items 0 and 2 are checked, so the answer becomes "Kuliner,Elektronik", joined by a
        // comma.
        multi.getListView().performItemClick(null, 0, 0);
        multi.getListView().performItemClick(null, 2, 0);
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle(); // the dialog's dismissal hands the choice to the field
        ((RatingBar) form.findViewWithTag("satisfaction**-")).setRating(4);
        // The chooser's pick comes back as a content address whose provider gives the file's name.
        View file = form.findViewWithTag("id_card**-");
        file.findViewById(R.id.relativOpenFile).performClick();
        Intent chooser = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals("image/*", chooser.getType());
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        // Every getString on this cursor returns "ktp.jpg", so the name is the same whichever
        // column the screen reads.
        shadowOf(reg.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return "ktp.jpg"; }
            public void close() { }
        });
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("ktp.jpg", ((TextView) file.findViewById(R.id.txtUrlFile)).getText().toString());
        assertEquals("jpg", ((TextView) file.findViewById(R.id.txtExtension)).getText().toString());
        // After a pick, the file's name and extension are shown, and the open button is hidden.
        assertEquals(View.VISIBLE, file.findViewById(R.id.lineReadFile).getVisibility());
        assertEquals(View.GONE, file.findViewById(R.id.relativOpenFile).getVisibility());

        reg.findViewById(R.id.register_button).performClick();
        yes();
        Activity email = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity, 10000);
        assertEquals("email", email.getIntent().getStringExtra("mode"));
        Member m = Backend.current().memberByPhoneOrEmail("rina@example.com");
        // The answers are the member's first "form" record.
        JSONObject answers = m.list("form").get(0);
        assertEquals("Wiraswasta", answers.optString("occupation"));
        assertEquals("Olahraga", answers.optString("hobby"));
        assertEquals("Bandung", answers.optString("city"));
        // The joined order matches the expected string field by field.
        assertEquals("2|Jl. Merdeka 1|rina@kantor.com|14-02-2020|9:5|Menikah|Kuliner,Elektronik|4", String.join("|",
                answers.optString("children"), answers.optString("address"), answers.optString("office_email"), answers.optString("anniversary"),
                answers.optString("contact_time"), answers.optString("marital"), answers.optString("interest"), answers.optString("satisfaction")));
    }

    /** The form's own checks in their order, then the backend's refusals: a taken email or phone, an unknown
     *  referral, a session over (back to login); no member is added. */
    @Test
    public void formChecksAndRefusals() {
        Activity reg = toRegister();
        // With every field empty, all five field errors appear after one tap.
        reg.findViewById(R.id.register_button).performClick();
        assertEquals("Anda harus mengisi nama lengkap anda", error(reg, R.id.name_edittext));
        assertEquals("Anda harus mengisi alamat email anda", error(reg, R.id.email_edittext));
        assertEquals("Anda harus mengisi nomor ponsel anda", error(reg, R.id.phone_edittext));
        assertEquals("Anda harus mengisi password anda", error(reg, R.id.password_edittext));
        assertEquals("Anda harus mengisi konfirmasi password anda", error(reg, R.id.confirm_password_edittext));
        // "rina@example" has no domain ending, so the format check refuses it.
        fill(reg, "Rina", "rina@example", "81333333333", "rahasia3", "rahasia3");
        reg.findViewById(R.id.register_button).performClick();
        assertEquals("Format email salah", error(reg, R.id.email_edittext));
        // "rhs" has three characters, so it fails the length rule.
        fill(reg, "Rina", "rina@example.com", "81333333333", "rhs", "rhs");
        reg.findViewById(R.id.register_button).performClick();
        assertEquals("Kolom password harus lebih dari 6 karakter", error(reg, R.id.password_edittext));
        // The confirmation is compared case-sensitively.
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "RAHASIA3");
        reg.findViewById(R.id.register_button).performClick();
        assertEquals("Konfirmasi password tidak cocok", error(reg, R.id.confirm_password_edittext));
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "rahasia4");
        reg.findViewById(R.id.register_button).performClick();
        assertEquals("Konfirmasi password tidak cocok", error(reg, R.id.confirm_password_edittext));
        fill(reg, "Rina", "rina@example.com", "81333333333", "rahasia3", "rahasia3");
        reg.findViewById(R.id.register_button).performClick();
        // Not accepting the terms is reported by a toast, not by a field error.
        assertEquals("Anda harus menyetujui syarat dan ketentuan yang berlaku", ShadowToast.getTextOfLatestToast());

        ((CheckBox) reg.findViewById(R.id.confirm_checkbox)).setChecked(true);
        // Each refusal changes one value: budi's email, budi's number, then the unknown referral
        // "8999".
        refused(reg, "budi@example.com", "81333333333", "", "Email sudah terdaftar");
        refused(reg, "rina@example.com", "8111111111", "", "Nomor ponsel sudah terdaftar");
        refused(reg, "rina@example.com", "81333333333", "8999", "Kode referral tidak ditemukan");
        // The member count is still 2 after the refusals, so no member was added.
        assertEquals(2, Backend.current().members.size());
        // With the sessions cleared, the same valid form ends the session and goes back to login.
        Backend.current().sessions.clear();
        refused(reg, "rina@example.com", "81333333333", "", "Sesi Anda telah berakhir");
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 10000) instanceof LoginActivity);
    }

    /** A member whose email and phone are not verified: an empty or stale code is refused, a resend sends a new one
     *  and waits its cooldown; the phone screen refuses an empty or taken number; the right codes reach main. */
    @Test
    public void codesAreCheckedAndResentAfterTheCooldown() {
        Activity login = Flows.toLogin();
        Member budi = Backend.current().member("1");
        // With both flags false, login goes to email verification first.
        budi.email_verified = budi.phone_verified = false;
        Activity email = Flows.login(login, "budi@example.com", "rahasia1");
        // The code sent at login, kept so it can be tried once a newer one replaces it.
        String stale = last("budi@example.com");
        email.findViewById(R.id.verification_button).performClick();
        assertEquals("Anda harus mengisi kode verifikasi.", error(email, R.id.verification_edittext));
        TextView resend = email.findViewById(R.id.resend_verification_textview);
        resend.performClick();
        yes();
        Host.runUntil(() -> resend.getText().toString().startsWith("00:"), 10000);
        assertTrue(resend.getText().toString().startsWith("00:"));
        // Two messages: the one sent at login and the resent one.
        assertEquals(2, Backend.current().gateway.size());
        Dialog asked = ShadowDialog.getLatestDialog();
        resend.performClick();
        // A tap during the cooldown opens no new dialog, so the latest dialog is the same object.
        assertSame(asked, ShadowDialog.getLatestDialog());
        // After 31 seconds of main-looper time the countdown has ended and the label is back.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("Kirim ulang kode verifikasi", resend.getText().toString());
        // The code from before the resend is refused, and the email stays unverified.
        code(email, stale);
        toast("Kode verifikasi salah");
        assertFalse(budi.email_verified);
        code(email, last("budi@example.com"));

        Activity phone = Host.runUntil(() -> Host.current instanceof RegisterPhoneActivity, 10000);
        EditText number = phone.findViewById(R.id.phone_edittext);
        number.setText("");
        phone.findViewById(R.id.verification_button).performClick();
        assertEquals("Anda belum memasukkan nomor ponsel anda", error(phone, R.id.phone_edittext));
        // 08122222222 belongs to another member, so the backend refuses it.
        number.setText("08122222222");
        phone.findViewById(R.id.verification_button).performClick();
        yes();
        toast("Nomor ponsel sudah terdaftar");
        // Sent as 628111111111, the address last() looks for below.
        number.setText("08111111111");
        phone.findViewById(R.id.verification_button).performClick();
        yes();
        Activity sms = Host.runUntil(() -> Host.current instanceof VerificationCodeActivity && Host.current != email, 10000);
        // The main screen from before, so the check can require that a new one opened.
        Activity before = Host.latest(MainActivity.class);
        code(sms, last("628111111111"));
        assertTrue(Flows.main(before, 10000) != before);
        assertTrue(budi.email_verified && budi.phone_verified);
    }

    /**
     * The referral box is always set, so an empty string clears a code left by an earlier call.
     */
    static void refused(Activity reg, String email, String phone, String referral, String message) {
        fill(reg, "Rina", email, phone, "rahasia3", "rahasia3");
        ((EditText) reg.findViewById(R.id.referralcode_edittext)).setText(referral);
        reg.findViewById(R.id.register_button).performClick();
        yes();
        toast(message);
    }

    static void toast(String message) {
        // Waits up to 10 s and then asserts, so a failure reports the toast that was actually
        // shown.
        Host.runUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        // null when the box shows no error.
        return e == null ? null : e.toString();
    }

    static String web(Activity a) {
        ShadowWebView.LoadData d = ((ShadowWebView) Shadow.extract(a.findViewById(R.id.viewer_webview))).getLastLoadData();
        // null until the WebView has loaded any data.
        return d == null ? null : d.data;
    }

    static Activity toRegister() {
        Flows.toLogin().findViewById(R.id.register_button).performClick();
        // Waits for the country spinner's adapter and the extra form's fields, so both replies
        // have arrived before the test types.
        return Host.runUntil(() -> Host.current instanceof RegisterActivity
                && ((Spinner) Host.current.findViewById(R.id.spinCodeCountry)).getAdapter() != null
                && ((ViewGroup) Host.current.findViewById(R.id.lineForm)).getChildCount() > 0, 10000);
    }

    /**
     * Also sets the required city field, so that field never stops the check a test is aiming at.
     */
    static void fill(Activity a, String name, String email, String phone, String pw, String confirm) {
        ((EditText) a.findViewById(R.id.name_edittext)).setText(name);
        ((EditText) a.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) a.findViewById(R.id.phone_edittext)).setText(phone);
        ((EditText) a.findViewById(R.id.password_edittext)).setText(pw);
        ((EditText) a.findViewById(R.id.confirm_password_edittext)).setText(confirm);
        ((EditText) a.findViewById(R.id.lineForm).findViewWithTag("city**-")).setText("Bandung");
    }

    /**
     * Casts the latest dialog to the support AlertDialog, so any other dialog type throws
     * ClassCastException.
     */
    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The code in the gateway's last message to that address or number. */
    static String last(String to) {
        // Keeps the last matching line and returns null when none matches; a message to the
        // address ending "... 482913" gives "482913", and a matching line shorter than six
        // characters would throw.
        String code = null;
        for (String line : Backend.current().gateway) if (line.contains(to)) code = line.substring(line.length() - 6);
        return code;
    }

    /**
     * Types the code, taps verify and accepts the confirm dialog.
     */
    static void code(Activity a, String code) {
        ((EditText) a.findViewById(R.id.verification_edittext)).setText(code);
        a.findViewById(R.id.verification_button).performClick();
        yes();
    }
}
