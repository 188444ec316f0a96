/*
 * Robolectric tests that drive the signed-in member's withdraw and balance-transfer screens
 * against Backend.current(). Each test opens a screen from the main menu, fills the form, and
 * checks the refusals the form makes. It then accepts the confirm dialog and types the PIN, and
 * reads the balances, rows and history screens the backend and app end up with. The helpers share
 * the static Host.current: menu and back set it before waiting, so each wait watches the screen
 * that should come to the front next. back and scan hand results into a screen the way a returning
 * activity would, and Phones answers the app's contacts queries.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Member "1" starts each test with 1,500,000. The asserted totals give member "2" a start of
 * 250,000 every time: 300,000 − 50,000, 275,000 − 25,000 and 270,000 − 20,000.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTransferTest {
    @Test
    public void memberWithdrawsToBankAccount() throws Exception {
        MainActivity main = (MainActivity) Flows.signedIn();
        Activity w = menu(main, "4", WithdrawActivity.class);
        assertTrue(Host.texts(w).contains("Jumlah Saldo Anda Rp 1,500,000"));
        ((Spinner) w.findViewById(R.id.listbank_spinner)).setSelection(1);
        withdraw(w, "1234567890", "Budi Santoso", "100000");
        confirm(w, "123456");
        // The screen only finishes after a successful withdrawal, so this wait (up to 5000) also
        // proves success.
        Host.runUntil(w::isFinishing, 5000);
        Member budi = Backend.current().member("1");
        // 1,500,000 − 100,000 = 1,400,000; the delta is 0 because the amount must match exactly.
        assertEquals(1400000, budi.balance, 0);
        JSONObject row = budi.list("withdraw").get(0);
        // Joining the four fields checks them in one assertion and shows them all if it fails.
        assertEquals("Mandiri 1234567890 Budi Santoso 100000", row.getString("bank") + " " + row.getString("bank_account") + " "
                + row.getString("bank_holder") + " " + row.getString("amount"));

        back(main, w); // rc 101: the History page, on its Tarik tab
        Host.run(2000);
        // Index 3, counted from zero, is the fourth tab of the history pager.
        assertEquals(3, ((ViewPager) main.history_fragment.getView().findViewById(R.id.history_viewpager)).getCurrentItem());
        View tab = main.history_fragment.history_withdraw_fragment.getView();
        assertTrue(Host.texts(main).contains(row.getString("code") + "\npending"));
        ((ListView) tab.findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        // runUntil returns the screen that met the condition, so its texts can be read directly.
        String detail = Host.texts(Host.runUntil(() -> Host.current instanceof WithdrawDetailActivity, 5000));
        assertTrue(detail, detail.contains(row.getString("code") + "\nTanggal dan Waktu") && detail.contains("Rp 100,000")
                && detail.contains("Mandiri\nNo Rekening : \n1234567890\nNama Pemilik Rekening : \nBudi Santoso\nStatus Transfer\nBelum Transfer"));

        // Opening through menu resets Host.current to main, so the wait is not met by the detail
        // screen that is still current.
        Activity notes = menu(main, "0", com.dorlavik.dorlavik.history.NotificationListActivity.class);
        Host.run(2000);
        ((ListView) notes.findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        // Requiring the withdraw_id extra limits the wait to a detail screen started with that
        // extra, which is what the notification click is expected to pass.
        Activity d = Host.runUntil(() -> Host.current instanceof WithdrawDetailActivity && Host.current.getIntent().hasExtra("withdraw_id"), 5000);
        Host.run(1500); // MemberWithdrawHistory by the withdrawal's code
        assertTrue(Host.texts(d), Host.texts(d).contains(row.getString("code") + "\nTanggal dan Waktu") && Host.texts(d).contains("Belum Transfer"));
    }

    @Test
    public void withdrawChecksFieldsBalanceAndMinimum() {
        MainActivity main = (MainActivity) Flows.signedIn();
        Activity w = menu(main, "4", WithdrawActivity.class);
        withdraw(w, "", "", "");
        assertEquals("Kolom nomor rekening tidak boleh kosong", error(w, R.id.account_edittext));
        assertEquals("Kolom nama pemilik rekening tidak boleh kosong", error(w, R.id.account_holder_edittext));
        assertEquals("Kolom jumlah penarikan tidak boleh kosong", error(w, R.id.amount_edittext));
        withdraw(w, "1234567890", "Budi Santoso", "1500001");
        assertEquals("Maaf, saldo tidak mencukupi", error(w, R.id.amount_edittext));
        withdraw(w, "1234567890", "Budi Santoso", "49999");
        // 49,999 is one below the minimum. It is refused with a toast, not a field error.
        assertEquals("Maaf, jumlah penarikan harus lebih dari Rp 50,000", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts reached the confirm dialog, so Robolectric has recorded no
        // dialog in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // Lowering the stored balance while the form still believes in 1,500,000 lets the amount
        // pass the form's check, so the refusal must come after the PIN.
        Backend.current().member("1").balance = 60000; // spent elsewhere since the screen showed 1,500,000
        withdraw(w, "1234567890", "Budi Santoso", "100000");
        confirm(w, "123456");
        Host.run(1500);
        // This text has no comma, unlike the field error for the same problem, which tells the two
        // refusals apart.
        assertEquals("Maaf saldo tidak mencukupi", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
        // After the refusal the screen stays open and re-enables continue, so the member can try
        // again.
        assertTrue(w.findViewById(R.id.continue_btn).isEnabled());
        assertEquals(60000, Backend.current().member("1").balance, 0);
        // Nothing was deducted and no withdraw row was stored.
        assertTrue(Backend.current().member("1").list("withdraw").isEmpty());
    }

    @Test
    public void memberTransfersToAContact() throws Exception {
        // Registering Phones under the contacts authority makes the app's contacts lookups reach
        // it.
        Robolectric.buildContentProvider(Phones.class).create("com.android.contacts");
        MainActivity main = (MainActivity) Flows.signedIn();
        Activity t = menu(main, "3", TransferBalanceActivity.class);
        assertTrue(Host.texts(t).contains("Jumlah Saldo Anda : Rp 1,500,000"));
        t.findViewById(R.id.contact_imageview).performClick();
        Activity c = Host.runUntil(() -> Host.current instanceof ContactPickActivity, 5000);
        // CheckValidPhone in Accounts returns only the numbers that belong to a member, which is
        // how the pick screen learns which contacts are members.
        Host.run(1500); // CheckValidPhone
        ListView contacts = c.findViewById(R.id.contact_listview);
        // Position 1 is Andi, the second row Phones adds, whose number belongs to no member.
        contacts.performItemClick(null, 1, 1);
        assertEquals("Maaf, kontak belum terdaftar sebagai member", ShadowToast.getTextOfLatestToast());
        contacts.performItemClick(null, 0, 0);
        // Hands the pick screen's result to the transfer screen and makes it current again.
        back(t, c);
        Host.run(1500);
        // The form shows the member's stored number 628122222222, not the contact's
        // "0812-2222-222".
        assertEquals("Siti Aminah 628122222222", text(t, R.id.member_name_editext) + " " + text(t, R.id.member_phone_editext));
        transfer(t, "50000");
        confirm(t, "123456");
        Host.runUntil(t::isFinishing, 5000);
        assertEquals("Transfer saldo anda telah berhasil dilakukan", ShadowToast.getTextOfLatestToast());
        // 1,500,000 − 50,000 = 1,450,000 for the sender, and 250,000 + 50,000 = 300,000 for member
        // "2" below.
        assertEquals(1450000, Backend.current().member("1").balance, 0);
        assertEquals(300000, Backend.current().member("2").balance, 0);
        assertEquals("Transfer saldo dari Budi Santoso", Backend.current().member("2").list("balance_history").get(0).getString("description"));

        // The transfer screen has finished, so main is made current again before the history page
        // is read.
        Host.current = main;
        main.main_viewpager.setCurrentItem(2); // History, Saldo tab
        Host.run(2000);
        assertTrue(Host.texts(main), Host.texts(main).contains("Transfer saldo ke Siti Aminah\nTransfer"));
        // The outgoing amount is listed with a minus sign.
        assertTrue(Host.texts(main).contains("- Rp 50,000"));
    }

    @Test
    public void memberTransfersToAScannedMemberQr() {
        MainActivity main = (MainActivity) Flows.signedIn();
        Activity t = menu(main, "3", TransferBalanceActivity.class);
        // Text that is not a member QR is refused with the "Maaf," message.
        scan(t, "product_12");
        assertEquals("Maaf, QR Code tidak dikenal", ShadowToast.getTextOfLatestToast());
        scan(t, "member_NOBODY");
        // This is the same text MemberGetProfile in Accounts fails with when no member has the
        // given qr_code.
        assertEquals("QR Code tidak dikenal", ShadowToast.getTextOfLatestToast());
        // With no member chosen, continue stays disabled.
        assertFalse(t.findViewById(R.id.continue_btn).isEnabled());

        // A fresh screen is opened for the successful scan, and menu resets Host.current so the
        // wait is not met by the old t.
        t = menu(main, "3", TransferBalanceActivity.class);
        scan(t, "member_S1T1AM1NAH"); // Siti's QR code
        assertEquals("Siti Aminah 628122222222", text(t, R.id.member_name_editext) + " " + text(t, R.id.member_phone_editext));
        transfer(t, "25000");
        confirm(t, "123456");
        Host.runUntil(t::isFinishing, 5000);
        // 1,500,000 − 25,000 = 1,475,000 and 250,000 + 25,000 = 275,000.
        assertEquals(1475000, Backend.current().member("1").balance, 0);
        assertEquals(275000, Backend.current().member("2").balance, 0);
    }

    @Test
    public void transferByPhoneNumberAndItsRefusals() {
        MainActivity main = (MainActivity) Flows.signedIn();
        Activity t = menu(main, "3", TransferBalanceActivity.class);
        transfer(t, "10000");
        // With no member chosen yet, the amount is not checked; the toast names the missing
        // recipient.
        assertEquals("Maaf, anda belum memilih member sebagai tujuan transfer saldo", ShadowToast.getTextOfLatestToast());
        ((EditText) t.findViewById(R.id.member_phone_editext)).setText("08133333333");
        transfer(t, "");
        assertEquals("Saldo harus diisi", error(t, R.id.amount_edittext));
        // "0.00" parses as zero, so it fails the greater-than-zero rule rather than the empty
        // check.
        transfer(t, "0.00");
        assertEquals("Saldo harus lebih besar dari 0", error(t, R.id.amount_edittext));
        // 1,500,001 is one above the balance the screen shows.
        transfer(t, "1500001");
        assertEquals("Maaf, saldo tidak mencukupi", error(t, R.id.amount_edittext));
        assertNull(ShadowDialog.getLatestDialog());

        transfer(t, "10000");
        confirm(t, "111111"); // a wrong PIN is refused on the pad, then the right one
        // The toast carries MemberCheckPIN's failure text from Accounts.
        assertEquals("PIN yang Anda masukkan salah", ShadowToast.getTextOfLatestToast());
        // The pad is still open after the wrong PIN, so the right one is typed on the same screen.
        Flows.pin(t, "123456");
        Host.run(1500);
        assertEquals("Nomor tujuan belum terdaftar sebagai member", ShadowToast.getTextOfLatestToast());
        // The refusal re-enables continue for another attempt.
        assertTrue(t.findViewById(R.id.continue_btn).isEnabled());

        ((EditText) t.findViewById(R.id.member_phone_editext)).setText("08122222222"); // Siti, as typed
        Backend.current().member("1").balance = 30000; // spent elsewhere since the screen showed 1,500,000
        transfer(t, "40000");
        confirm(t, "123456");
        Host.run(1500);
        // 40,000 is more than the 30,000 now stored, so the backend refuses it after the PIN.
        assertEquals("Maaf saldo tidak mencukupi", ShadowToast.getTextOfLatestToast());
        transfer(t, "20000");
        confirm(t, "123456");
        Host.runUntil(t::isFinishing, 5000);
        // 30,000 − 20,000 = 10,000, and member "2" gets 250,000 + 20,000 = 270,000.
        assertEquals(10000, Backend.current().member("1").balance, 0);
        assertEquals(270000, Backend.current().member("2").balance, 0);
    }

    /** The phone's contacts: Siti (a member) and Andi (not one). */
    public static class Phones extends ContentProvider {
        /**
         * Every argument except projection is ignored, and each row has three values. MatrixCursor
         * throws when a row's length differs from the column count, so callers must ask for
         * exactly three columns: id, name and number, in that order.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{1L, "Siti", "0812-2222-222"});
            c.addRow(new Object[]{2L, "Andi", "0813-3333-333"});
            return c;
        }
        /**
         * Returning true reports that the provider started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }


    /** Opens a screen from the main screen's menu and waits for its first replies. */
    private static Activity menu(MainActivity main, String id, Class<?> screen) {
        // An id missing from list_menu_id gives -1 here, and the click then goes to position -1.
        int i = main.list_menu_id.indexOf(id);
        // Without this, a screen of the requested class that is still current would end the wait
        // at once.
        Host.current = main;
        ((ListView) main.findViewById(R.id.main_menu_listview)).performItemClick(null, i, i);
        Activity a = Host.runUntil(() -> screen.isInstance(Host.current), 5000);
        // Gives the new screen 1500 to receive its first replies before the caller reads it.
        Host.run(1500);
        return a;
    }

    private static void withdraw(Activity w, String account, String holder, String amount) {
        ((EditText) w.findViewById(R.id.account_edittext)).setText(account);
        ((EditText) w.findViewById(R.id.account_holder_edittext)).setText(holder);
        ((EditText) w.findViewById(R.id.amount_edittext)).setText(amount);
        w.findViewById(R.id.continue_btn).performClick();
        // Lets the click's work run so the field errors, toasts or dialog can be read.
        Host.run(200);
    }

    private static void transfer(Activity t, String amount) {
        ((EditText) t.findViewById(R.id.amount_edittext)).setText(amount);
        t.findViewById(R.id.continue_btn).performClick();
        Host.run(200);
    }

    /** Says yes to the screen's confirm dialog and types the PIN on the security code pad it starts. */
    private static void confirm(Activity a, String pin) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.pin(a, pin);
    }


    /** The scanner hands back the QR text it read, as the device would. */
    private static void scan(Activity t, String text) {
        t.findViewById(R.id.qrcode_imageview).performClick();
        // Takes the intent the click started off Robolectric's queue of started activities.
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.getComponent().getClassName());
        // Delivers RESULT_OK with the text under SCAN_RESULT, matched to the scanner intent's
        // request.
        shadowOf(t).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        Host.run(1500);
    }

    /** The finished screen's result handed to the screen that started it, which comes to the front again. */
    private static void back(Activity caller, Activity done) {
        // Using the finished screen's own intent lets Robolectric find the request code the caller
        // started it with.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Host.current = caller;
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String error(Activity a, int id) {
        // String.valueOf turns a missing error into "null", so the assertions compare strings
        // without a null check.
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }
}
