/*
 * Robolectric tests for the profile screens: editing the profile with a gallery picture cropped
 * through uCrop and a language switch, the password change rules, the account settings page, and
 * turning fingerprint login on and off. The test plays the device-side parts itself: Gallery
 * answers the media query, started() takes the intent a screen launched, crop() writes a JPEG
 * where the screen asked and returns it, and the fingerprint sensor is a Robolectric shadow. The
 * tests reach the screens through toProfile and toEdit, which wait until each screen has filled
 * its fields. They then check both the backend's member record and what Helper stores on the
 * device.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;
import backend.Host;
import backend.Member;
import com.dorlavik.dorlavik.helper.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /** A picture in the gallery: the media provider answers its file path. */
    public static class Gallery extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void memberEditsProfileWithPictureFromGalleryAndSwitchesLanguage() throws Exception {
        Activity edit = toEdit(toProfile(Flows.signedIn()));

        // the picture: gallery through the sheet, then the 1:1 crop
        edit.findViewById(R.id.profile_circle_image_view).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        // The pick intent is needed so receiveResult can answer that exact request.
        Intent pick = started(edit);
        // A real 40×40 JPEG on external storage, so the screen has a file it can decode from the
        // path Gallery answers.
        Gallery.path = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_1.jpg")).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        crop(edit);

        type(edit, R.id.name_edittext, "Budi S. Wijaya");
        type(edit, R.id.phone_edittext, "08111111119");
        edit.findViewById(R.id.et_profilbirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so (1991, 2, 4) is 4 March 1991, stored as
        // "1991-03-04".
        picker.updateDate(1991, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date callback before the form is saved.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((android.widget.Spinner) edit.findViewById(R.id.edit_lang)).setSelection(1);
        edit.findViewById(R.id.submit_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // saved, then the language follows and the app restarts in it
        Host.runUntil(() -> Host.current instanceof SplashActivity, 15000);
        Member budi = Backend.current().member("1");
        assertEquals("Budi S. Wijaya", budi.name);
        // The typed 08111111119 is stored as 62 + 8111111119 = "628111111119".
        assertEquals("628111111119", budi.phone);
        assertEquals("1991-03-04", budi.date_of_birth);
        assertEquals("en", budi.lang);
        assertTrue(budi.profile_image, budi.profile_image.startsWith(Backend.URL + "/img/profile/1-"));
        // Backend.URL plus 5 characters skips "/img/", so ".../img/profile/1-x.jpg" gives the key
        // "profile/1-x.jpg".
        assertNotNull(Backend.current().images.get(budi.profile_image.substring(Backend.URL.length() + 5)));
        String[] user = new Helper(edit).getUserData();
        // Index 5 of the stored user data is the picture address and index 1 is the name.
        assertEquals(budi.profile_image, user[5]); // what home and profile show
        assertEquals("Budi S. Wijaya", user[1]);
        // After the restart the PIN pad must show its prompt in English.
        Activity pin = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 30000);
        assertTrue(Host.texts(pin), Host.texts(pin).contains("Enter your security code"));
    }

    /** The password changes only with the right old password; the form's rules stop it first. */
    @Test
    public void passwordChangeNeedsTheOldPasswordAndFollowsTheRules() {
        Activity edit = toEdit(toProfile(Flows.signedIn()));
        // Each check returns the error shown on the named box.
        assertEquals("Kolom password lama harus diisi", savePassword(edit, "", "rahasia9", "rahasia9", R.id.oldpassword_edittext));
        // The confirmation is compared case-sensitively, so "RAHASIA9" is refused like "rahasia8".
        assertEquals("Kolom konfirmasi password baru tidak sama", savePassword(edit, "rahasia1", "rahasia9", "RAHASIA9", R.id.confirm_newpassword_edittext));
        assertEquals("Kolom konfirmasi password baru tidak sama", savePassword(edit, "rahasia1", "rahasia9", "rahasia8", R.id.confirm_newpassword_edittext));
        // "abc12" has five characters, so it fails the length rule.
        assertEquals("Kolom password harus lebih dari 6 karakter", savePassword(edit, "rahasia1", "abc12", "abc12", R.id.newpassword_edittext));

        Backend b = Backend.current();
        Backend.Handler change = b.handler("MemberChangePassword");
        b.on("MemberChangePassword", r -> { Thread.sleep(1000); return change.handle(r); }); // a slow refusal still stops the save
        // Box 0 reads no error; this call only fills the form and taps save, so the confirm dialog
        // follows.
        savePassword(edit, "salah123", "rahasia9", "rahasia9", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> ShadowToast.showedToast("Password lama salah"), 10000);
        // The extra second gives a late success time to show before the checks that nothing was
        // saved.
        Host.run(1000);
        assertFalse(edit.isFinishing());
        assertFalse(ShadowToast.showedToast("Profil anda telah diperbarui"));
        assertEquals("rahasia1", Backend.current().member("1").password);

        savePassword(edit, "rahasia1", "rahasia9", "rahasia9", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntil(() -> ShadowToast.showedToast("Password anda telah diperbarui"), 10000);
        assertEquals("rahasia9", Backend.current().member("1").password);
    }

    /** Account settings: valid-until with its expired-member page, the referrals, the PIN change. */
    @Test
    public void accountSettingsShowValidityReferralsAndPinChange() throws Exception {
        Flows.signedIn();
        // The flag is changed after sign-in, so the app has to start again to see it.
        Backend.current().seed.getJSONObject("app_info").put("have_registration_approval", "1");
        Host.launch(SplashActivity.class, null); // the next start reads the app info anew
        Activity main = Flows.main(Host.latest(MainActivity.class), 30000);
        // After the restart the PIN unlocks main before the profile is opened.
        Activity profile = toProfile(Flows.pin(main, "123456"));
        // Waits for the expiry fields to be filled before their text is read.
        Host.runUntil(() -> text(profile, R.id.date_expired).length() > 0, 5000);
        assertEquals("31/12/2030", text(profile, R.id.member_expired));

        profile.findViewById(R.id.info_expired).performClick();
        Activity info = Host.runUntil(() -> Host.current instanceof ExpiredMemberInfoActivity, 5000);
        android.webkit.WebView web = info.findViewById(R.id.viewer_webview);
        // The info page's HTML arrives after a reply, so the test waits up to 10 s for any load.
        Host.runUntil(() -> ((ShadowWebView) Shadow.extract(web)).getLastLoadData() != null, 10000);
        assertTrue(((ShadowWebView) Shadow.extract(web)).getLastLoadData().data.contains("Hubungi layanan pelanggan"));

        profile.findViewById(R.id.referral_btn).performClick();
        // Waits for the referral's name too, so the list's reply has arrived before the checks.
        Activity referrals = Host.runUntil(() -> Host.current instanceof ReferralListActivity
                && Host.texts(Host.current).contains("Siti Aminah"), 10000);
        assertTrue(Host.texts(referrals), Host.texts(referrals).contains("628122222222"));

        profile.findViewById(R.id.security_code_btn).performClick();
        Activity pin = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 5000);
        // The pad is opened in the "old_security_code" mode.
        assertEquals("old_security_code", pin.getIntent().getStringExtra("mode"));
    }

    /** Fingerprint on: the PIN, then the finger on the sensor; off: a confirmation only. */
    @Test
    public void fingerprintTurnsOnWithPinAndFingerAndOffAgain() throws Exception {
        Activity main = Flows.signedIn();
        // The shadow reports a sensor with one enrolled fingerprint, so the app can offer
        // fingerprint login.
        ShadowFingerprintManager sensor = Shadow.extract(main.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        Activity profile = toProfile(main);
        Helper helper = new Helper(profile);
        profile.findViewById(R.id.fingerprint_btn).performClick();
        Flows.pin(profile, "123456");
        Activity finger = Host.runUntil(() -> Host.current instanceof FingerActivity, 5000);
        // Simulates a recognised finger; FingerActivity then finishes itself.
        sensor.authenticationSucceeds();
        Host.runUntil(finger::isFinishing, 5000);
        assertTrue(helper.isFingerEnabled());

        // With fingerprint already on, the same button asks for confirmation to turn it off.
        profile.findViewById(R.id.fingerprint_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertFalse(helper.isFingerEnabled());
        // Once fingerprint is off, the button shows its activation label again.
        assertEquals("AKTIVASI FINGERPRINT", text(profile, R.id.fingerprint_btn));
    }



    /**
     * Waits 2 s before tapping, then until the profile shows the member's name, so the profile's
     * reply has been applied.
     */
    static Activity toProfile(Activity main) {
        Host.run(2000);
        main.findViewById(R.id.profile_imageview).performClick();
        return Host.runUntil(() -> Host.current instanceof ProfileActivity && text(Host.current, R.id.member_name).length() > 0, 10000);
    }

    /**
     * Waits until the edit form's name box is filled, so the form has its data before the test
     * types over it.
     */
    static Activity toEdit(Activity profile) {
        profile.findViewById(R.id.edit_btn).performClick();
        return Host.runUntil(() -> Host.current instanceof ProfileEditActivity && text(Host.current, R.id.name_edittext).length() > 0, 10000);
    }

    /** Types the three password boxes and taps save; returns the error shown on the given box. */
    static String savePassword(Activity edit, String old, String pw, String confirm, int box) {
        type(edit, R.id.oldpassword_edittext, old);
        type(edit, R.id.newpassword_edittext, pw);
        type(edit, R.id.confirm_newpassword_edittext, confirm);
        edit.findViewById(R.id.submit_btn).performClick();
        // With box 0 the result is null; a box without an error gives the string "null" through
        // String.valueOf.
        return box == 0 ? null : String.valueOf(((EditText) edit.findViewById(box)).getError());
    }

    /** The activity the screen started for result, taken off the host's queue (a device or uCrop plays it). */
    static Intent started(Activity a) {
        // Consumes the next start recorded on the application before reading the activity's own
        // start-for-result record.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Creates the parent folders, then writes a 40×40 single-colour bitmap as a JPEG at quality
     * 90; the stream is closed by try-with-resources, and f is returned so calls can chain.
     */
    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f;
    }

    /** uCrop, started for result by the screen: writes the crop where the screen asked and hands it back. */
    static void crop(Activity a) throws Exception {
        // Writes the crop at the output address the screen put in the request, then answers
        // RESULT_OK with that same address.
        Intent crop = started(a);
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        jpeg(new File(out.getPath()));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
    }
}
