/*
 * Robolectric tests for the identity-verification flow of the second member, whom siti signs in
 * and unlocks. toForm goes from the drawer entry through the ID photo step and the selfie step to
 * the form. fill sets province, city and the text fields, and submit taps the button and accepts
 * the confirmation. The tests then check the backend's member record, its kyc list and its stored
 * images. The static helpers menu, toForm, fill, submit and shoot take their activity as an
 * argument, and shoot reuses ProfileTest's camera and crop helpers.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.verification.Step1VerificationActivity;
import com.dorlavik.dorlavik.verification.Step2VerificationActivity;
import com.dorlavik.dorlavik.verification.VerifyCustomerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KycTest {
    /** Siti sends her ID and a selfie with it and the form; her verification is pending on the app and in the backend. */
    @Test
    public void memberVerifiesIdentityAndWaitsForReview() throws Exception {
        Activity main = siti();
        Activity form = toForm(main);
        fill(form);
        submit(form);
        Host.runUntil(form::isFinishing, 15000);
        assertTrue(ShadowToast.showedToast("Terima kasih telah melakukan verifikasi. Tim kami akan segera meninjau verifikasi anda."));
        Member siti = Backend.current().member("2");
        assertEquals("PENDING", siti.status_kyc);
        // The first entry of the member's kyc list holds the submitted fields: the ID type (SIM,
        // chosen in toForm), the city id, the address, the birth date and the gender.
        JSONObject kyc = siti.list("kyc").get(0);
        assertEquals("SIM", kyc.getString("id_type"));
        assertEquals("3273", kyc.getString("city_id"));
        assertEquals("Jl. Merdeka 5", kyc.getString("address"));
        assertEquals("1993-08-02", kyc.getString("date_of_birth"));
        assertEquals("female", kyc.getString("gender"));
        // Both photos are stored under keys made from the member id and the photo's role.
        assertNotNull(Backend.current().images.get("kyc/2-ktp_image.png"));
        assertNotNull(Backend.current().images.get("kyc/2-profile_image.png"));
        assertEquals("PENDING", new Helper(main).getUserData()[7]);

        // The form has finished, so the main screen is made current again before its drawer is
        // used.
        Host.current = main;
        menu(main, "2");
        assertEquals("Aplikasi verifikasi anda masih dalam antrian review oleh admin", ShadowToast.getTextOfLatestToast());
    }

    /** The form's checks stop the upload one at a time; a verification sent meanwhile elsewhere is refused (3452). */
    @Test
    public void formChecksAndAnAlreadySentVerification() throws Exception {
        // The form's checks are run one by one: an empty name gives a field error, a missing
        // province gives a toast, and an empty address gives a field error. While any check fails,
        // nothing reaches the backend, so status_kyc stays "".
        Activity form = toForm(siti());
        EditText name = form.findViewById(R.id.name_edittext);
        name.setText("");
        form.findViewById(R.id.verification_button).performClick();
        assertEquals("Kolom nama lengkap harus diisi", String.valueOf(name.getError()));
        name.setText("Siti Aminah");
        form.findViewById(R.id.verification_button).performClick();
        assertEquals("Maaf, anda belum memilih provinsi tempat tinggal anda", ShadowToast.getTextOfLatestToast());
        fill(form);
        ((EditText) form.findViewById(R.id.address_edittext)).setText("");
        form.findViewById(R.id.verification_button).performClick();
        assertEquals("Kolom alamat lengkap harus diisi", String.valueOf(((EditText) form.findViewById(R.id.address_edittext)).getError()));
        assertEquals("", Backend.current().member("2").status_kyc);

        fill(form);
        // PENDING is set on the backend only after the form has passed its own checks, so the form
        // accepts the submission and the backend refuses it. The kyc list stays empty.
        Backend.current().member("2").status_kyc = "PENDING";
        submit(form);
        Host.runUntil(form::isFinishing, 15000);
        assertEquals("Data verifikasi Anda sudah dikirim", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Backend.current().member("2").list("kyc").size());
    }

    static Activity siti() {
        return Flows.pin(Flows.login(Flows.toLogin(), "siti@example.com", "rahasia2"), "654321");
    }

    /** The drawer's "Verifikasi akun" → ID (SIM) photo and crop → selfie and crop → the form with its provinces. */
    static Activity toForm(Activity main) throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache"); // a new process: no roots of an earlier test's files
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the photo buttons' capture intent
        // resolves to an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The pause before the menu is used gives the main screen time to settle.
        Host.run(1000);
        menu(main, "2");
        Activity step1 = Host.runUntil(() -> Host.current instanceof Step1VerificationActivity, 5000);
        ((Spinner) step1.findViewById(R.id.identity_spinner)).setSelection(1);
        Host.run(200);
        shoot(step1);
        Activity step2 = Host.runUntil(() -> Host.current instanceof Step2VerificationActivity, 5000);
        shoot(step2);
        return Host.runUntil(() -> Host.current instanceof VerifyCustomerActivity
                && ((Spinner) Host.current.findViewById(R.id.province_spinner)).getAdapter() != null, 10000);
    }

    /** Taps the screen's photo button; the camera writes its picture where asked, then uCrop crops it. */
    static void shoot(Activity a) throws Exception {
        // ProfileTest.started supplies the capture intent the photo button starts.
        a.findViewById(R.id.take_picture_btn).performClick();
        Intent shot = ProfileTest.started(a);
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // content://<provider>/pictures/<file>
        // Writes a JPEG under the app's external pictures directory, named by the last path
        // segment of the output URI, which is the file the app asked the camera to fill.
        ProfileTest.jpeg(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        // RESULT_OK is returned with no data, since the picture already sits at the EXTRA_OUTPUT
        // location.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        ProfileTest.crop(a);
    }

    /**
     * Clicks every group whose id equals id, using its flat position. If no group matches, nothing
     * is clicked.
     */
    static void menu(Activity main, String id) {
        ExpandableListView menu = main.findViewById(R.id.main_menu_expandble);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
            if (((MenuNavigationModel) menu.getExpandableListAdapter().getGroup(i)).getId().equals(id))
                menu.performItemClick(null, i, i);
    }

    static void fill(Activity form) {
        ((Spinner) form.findViewById(R.id.province_spinner)).setSelection(2); // Jawa Barat
        Host.runUntil(() -> form.findViewById(R.id.city_linearlayout).getVisibility() == android.view.View.VISIBLE, 10000);
        Host.run(1500); // the spinner may report the province twice: let both city lists arrive
        ((Spinner) form.findViewById(R.id.city_spinner)).setSelection(1); // Bandung
        Host.run(300);
        // ids and values are parallel arrays. Calling fill again overwrites earlier text, which
        // the second test relies on after blanking the address.
        int[] ids = {R.id.address_edittext, R.id.postal_code_edittext, R.id.place_of_birth_edittext, R.id.nationality_edittext,
                R.id.edtBank, R.id.edtPemilik, R.id.edtAccountBank};
        String[] values = {"Jl. Merdeka 5", "40111", "Bandung", "Indonesia", "BCA", "Siti Aminah", "1234567890"};
        for (int i = 0; i < ids.length; i++) ((EditText) form.findViewById(ids[i])).setText(values[i]);
    }

    static void submit(Activity form) {
        form.findViewById(R.id.verification_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // If no confirmation dialog appeared, the latest toast, usually the failed check's
        // message, becomes the assertion message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
