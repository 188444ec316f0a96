/*
 * Robolectric tests for paying merchants in three ways: from the merchant list, by scanning a QR
 * code on the home screen, and by answering a merchant's payment request pushed as a Firebase
 * message. Each test starts from unlocked. A payment goes through confirm and then the PIN screen
 * via pin, typePin and handBack, which hand the PIN screen's result back to its caller by hand.
 * Afterwards the tests check the backend member's balance, reward, transaction list and the deals'
 * redeem_status. Some tests replace a backend handler with b.on, wrapping the saved one, and then
 * restore it.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavik.dorlavik.history.NotificationConfirmActivity;
import com.dorlavik.dorlavik.history.TimerService;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.merchant.MerchantDetailActivity;
import com.dorlavik.dorlavik.merchant.MerchantListActivity;
import com.dorlavik.dorlavik.merchant.MerchantPayActivity;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import backend.Backend;
import backend.Host;
import backend.Member;
import backend.Money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MerchantsTest {

    /** Menu → merchants → a merchant's deals and branches (filtered) → a branch's detail, map, mail, route → pay from balance;
     *  the payment shows in the balance history and opens as a transaction. */
    @Test
    public void memberFindsMerchantBranchAndPaysIt() throws Exception {
        MainActivity main = unlocked();
        ExpandableListView menu = main.findViewById(R.id.main_menu_expandble);
        // Finds the entry whose id is "1" and clicks it, so the test does not depend on the
        // entry's position in the drawer.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
            if (((MenuNavigationModel) menu.getExpandableListAdapter().getGroup(i)).getId().equals("1")) menu.performItemClick(null, i, 0);
        Activity list = Host.runUntil(() -> Host.current instanceof MerchantListActivity && ((ListView) Host.current.findViewById(R.id.listMerchant)).getAdapter() != null, 10000);
        assertTrue(Host.texts(list), Host.texts(list).contains("Kopi Nusantara\nSinema Ria"));
        ((ListView) list.findViewById(R.id.listMerchant)).performItemClick(null, 0, 0);
        Activity merchant = Host.runUntil(() -> Host.current instanceof MerchantActivity && ((GridView) Host.current.findViewById(R.id.merchant_deal_gridview)).getAdapter() != null, 10000);
        assertTrue(Host.texts(merchant), Host.texts(merchant).contains("halo@kopinusantara.example\nReward sebesar 10%"));
        assertEquals(2, ((GridView) merchant.findViewById(R.id.merchant_deal_gridview)).getAdapter().getCount()); // D1, D2; D5 has expired
        ((ViewPager) merchant.findViewById(R.id.merchant_viewpager)).setCurrentItem(1);
        // Pager page 1 holds the branch list; the runUntil result is used as the activity to
        // search for that list.
        RecyclerView branches = Host.runUntil(() -> ((RecyclerView) merchant.findViewById(R.id.merchant_reyclerview)).getAdapter() != null, 10000)
                .findViewById(R.id.merchant_reyclerview);
        assertEquals(2, branches.getAdapter().getItemCount());
        EditText search = merchant.findViewById(R.id.search_edittext);
        // The search action filters the branches, and the short run lets the filtered list take
        // effect before it is counted.
        search.setText("DAGO");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.run(300);
        assertEquals(1, branches.getAdapter().getItemCount());
        branches.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.select_imageview).performClick();

        Activity detail = Host.runUntil(() -> Host.current instanceof MerchantDetailActivity, 5000);
        assertTrue(Host.texts(detail), Host.texts(detail).contains("0225550202\ndago@kopinusantara.example\nJl. Ir. H. Juanda 88\nBandung, Jawa Barat"));
        // A one-element array lets the getMapAsync callback pass out the first marker's position;
        // the 200 ms run gives the callback time to fire.
        LatLng[] marker = new LatLng[1];
        ((SupportMapFragment) ((AppCompatActivity) detail).getSupportFragmentManager().findFragmentById(R.id.map_fragment))
                .getMapAsync(map -> marker[0] = map.markers.get(0).getPosition());
        Host.run(200);
        assertEquals("-6.8915,107.6107", marker[0].latitude + "," + marker[0].longitude);
        // Without an app that handles SEND and mailto intents, the email tap would have no
        // activity to start.
        mailApp();
        detail.findViewById(R.id.email_textview).performClick();
        assertEquals("dago@kopinusantara.example", shadowOf(detail).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        detail.findViewById(R.id.navigation_btn).performClick();
        assertEquals("http://maps.google.com/maps?daddr=-6.8915,107.6107", shadowOf(detail).getNextStartedActivity().getDataString());

        detail.findViewById(R.id.pay_btn).performClick();
        Activity pay = payScreen();
        assertTrue(Host.texts(pay), Host.texts(pay).contains("Kopi Nusantara Dago\nDago\nJumlah Saldo Anda : Rp 1,500,000"));
        ((EditText) pay.findViewById(R.id.amount_edittext)).setText("100000");
        ((EditText) pay.findViewById(R.id.edtNote)).setText("kopi susu");
        // Paying 100,000 from a balance of 1,500,000 leaves 1,400,000, as asserted below.
        confirm(pay, R.id.pay_btn);
        pin(pay, "123456");
        Host.runUntil(pay::isFinishing, 10000);
        Member budi = Backend.current().member("1");
        JSONObject t = budi.list("transaction").get(0);
        assertEquals("Pembayaran telah berhasil dilakukan dengan kode pembayaran " + t.getString("code"), ShadowToast.getTextOfLatestToast());
        assertEquals("B2 counter kopi susu", t.getString("merchant_branch_id") + " " + t.getString("type") + " " + t.getString("note"));
        assertEquals(1400000, budi.balance, 0);
        assertEquals(35000, budi.reward, 0); // 25,000 + 10% of 100,000

        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(2);
        // The payment screen has finished, so main is made current before the history tab is read.
        Host.current = main;
        ListView history = Host.runUntil(() -> main.findViewById(R.id.history_listview) != null
                && ((ListView) main.findViewById(R.id.history_listview)).getAdapter() != null, 10000).findViewById(R.id.history_listview);
        assertTrue(Host.texts(main), Host.texts(main).contains("Pembayaran ke Kopi Nusantara Dago"));
        history.performItemClick(null, 0, 0);
        Activity tx = Host.runUntil(() -> Host.current instanceof TransactionDetailActivity
                && ((TextView) Host.current.findViewById(R.id.code_textview)).getText().length() > 0, 10000);
        // The transaction detail shows the code, SUKSES and a bonus reward of 10,000, which is 10%
        // of the 100,000 paid.
        assertTrue(Host.texts(tx), Host.texts(tx).matches("(?s).*Kode transaksi : " + t.getString("code") + "\nSUKSES\n.*Bonus Reward\n10,000\n"));
    }

    /** Scanning a QR on the main screen: unknown codes are refused; a branch's code opens its payment, whose checks hold
     *  (empty, zero, too much balance or reward, reward part missing); a wrong PIN pays nothing; balance and reward together
     *  pay; a merchant's code opens its payment, and a session over there leads back to login. */
    @Test
    public void scannedQrPaysWithItsRules() throws Exception {
        MainActivity main = unlocked();
        // A code with an unrecognised prefix opens nothing and shows a toast; a branch_ or
        // merchant_ code opens the payment screen.
        scan(main, "coupon_X1");
        assertEquals("Maaf, QR Code tidak dikenal", ShadowToast.getTextOfLatestToast());
        scan(main, "branch_BTHAMRIN3");
        Activity pay = payScreen();
        assertTrue(Host.texts(pay), Host.texts(pay).contains("Sinema Ria\nSinema Ria Thamrin"));
        EditText amount = pay.findViewById(R.id.amount_edittext), reward = pay.findViewById(R.id.reward_edittext);
        assertEquals("Nominal pembayaran harus diisi", refused(pay, amount, ""));
        assertEquals("Nominal pembayaran harus lebih besar dari nol", refused(pay, amount, "0"));
        // "0.00" is also refused as zero, and 1,500,001 is refused because it is one more than the
        // 1,500,000 balance.
        assertEquals("Nominal pembayaran harus lebih besar dari nol", refused(pay, amount, "0.00"));
        assertEquals("Maaf, saldo tidak mencukupi", refused(pay, amount, "1500001"));
        ((Spinner) pay.findViewById(R.id.payment_option_spinner)).setSelection(1);
        Host.run(200);
        assertEquals("Maaf, reward tidak mencukupi", refused(pay, amount, "30000"));
        ((Spinner) pay.findViewById(R.id.payment_option_spinner)).setSelection(2);
        Host.run(200);
        refused(pay, amount, "30000");
        assertTrue(String.valueOf(reward.getError()).contains("Jumlah Reward Harus Diisi"));
        reward.setText("5000");
        confirm(pay, R.id.pay_btn);
        // After a wrong PIN the PIN screen stays open with a toast mentioning the PIN, and the
        // balance is unchanged.
        Activity sec = typePin("111111");
        assertTrue(!sec.isFinishing() && ShadowToast.getTextOfLatestToast().contains("PIN"));
        Member budi = Backend.current().member("1");
        assertEquals(1500000, budi.balance, 0);
        // Six delete taps clear the wrong digits, so the right PIN can be typed on the same
        // screen.
        for (int i = 0; i < 6; i++) sec.findViewById(R.id.pad_del_linearlayout).performClick();
        pin(pay, "123456");
        Host.runUntil(pay::isFinishing, 10000);
        JSONObject t = budi.list("transaction").get(0);
        // The 30,000 is split into 5,000 from reward and 25,000 from balance, paid with type BOTH.
        assertEquals("B3 BOTH 25000 5000", t.getString("merchant_branch_id") + " " + t.getString("payment_type") + " "
                + t.getString("balance_use") + " " + t.getString("reward_use"));
        assertEquals(1475000, budi.balance, 0);
        assertEquals(21250, budi.reward, 0); // 25,000 - 5,000 + 5% of the 25,000 paid from balance

        scan(main, "merchant_MKOPI1");
        Activity pay2 = payScreen();
        assertTrue(Host.texts(pay2), Host.texts(pay2).contains("Kopi Nusantara\nJumlah Saldo Anda : Rp 1,475,000"));
        ((EditText) pay2.findViewById(R.id.amount_edittext)).setText("10000");
        confirm(pay2, R.id.pay_btn);
        Activity sec2 = typePin("123456");
        // Sessions are cleared after the PIN is typed but before its result reaches the payment
        // screen. The payment is then sent without a session, the app ends at login, and the
        // balance stays 1,475,000.
        Backend.current().sessions.clear();
        handBack(pay2, sec2);
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 10000) instanceof LoginActivity);
        assertEquals(1475000, budi.balance, 0);
    }

    /** A merchant asks Budi to pay; the push opens the request with its countdown; he pays it from balance with his PIN
     *  (a reward typed under "both" before switching to Saldo is not sent). */
    @Test
    public void merchantRequestIsPaidFromThePush() throws Exception {
        MainActivity main = unlocked();
        Member budi = Backend.current().member("1");
        // Creates a 50,000 manual payment request from merchant M1 and returns its transaction,
        // whose code the toasts below must contain.
        JSONObject t = Money.requestManual(Backend.current(), budi, "M1", 50000);
        Activity request = push(main);
        assertTrue(Host.texts(request), Host.texts(request).contains("Kopi Nusantara\nJumlah Saldo Anda : Rp 1,500,000\nJumlah Pembayaran\nRp 50,000"));
        Spinner source = request.findViewById(R.id.payment_option_spinner);
        // A 10,000 reward is typed under option 2 ("both") and the option is then set back to 0.
        // Afterwards the reward only rises, 25,000 + 5,000 = 30,000, which shows the typed reward
        // was not used.
        source.setSelection(2);
        Host.run(300);
        ((EditText) request.findViewById(R.id.reward_edittext)).setText("10000");
        source.setSelection(0);
        Host.run(300);
        confirm(request, R.id.btnConfirm);
        pin(request, "123456");
        Activity tx = Host.runUntil(() -> Host.current instanceof TransactionDetailActivity
                && ((TextView) Host.current.findViewById(R.id.code_textview)).getText().length() > 0, 10000);
        assertEquals("Pembayaran telah berhasil dilakukan dengan kode pembayaran " + t.getString("code"), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(tx), Host.texts(tx).contains("Transaksi Manual\nKopi Nusantara\nKode transaksi : " + t.getString("code") + "\nLUNAS"));
        assertEquals(1450000, budi.balance, 0);
        assertEquals(30000, budi.reward, 0);
        // A paid request marks its deal approved on the backend.
        assertEquals("approved", t.getJSONArray("deals").getJSONObject(0).getString("redeem_status"));

        Money.requestManual(Backend.current(), budi, "M1", 20000); // the server gone when the payment is sent: the member is told
        Host.current = main;
        Activity again = push(main);
        confirm(again, R.id.btnConfirm);
        Activity sec = typePin("123456");
        // The backend is stopped after the PIN but before the result is handed back, so sending
        // the payment fails. The test waits for the confirm button to become enabled again.
        Backend.current().stop();
        handBack(again, sec);
        Host.runUntil(() -> again.findViewById(R.id.btnConfirm).isEnabled(), 10000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak ada koneksi internet"));
    }

    /** A request beyond the balance is refused on the screen and can be cancelled; one left alone expires when its timer runs out. */
    @Test
    public void merchantRequestIsCancelledOrExpires() throws Exception {
        MainActivity main = unlocked();
        Backend b = Backend.current();
        Member budi = b.member("1");
        // A 2,000,000 request exceeds the 1,500,000 balance, so confirming is refused on the
        // screen; cancelling marks the deal CANCELED and shows DIBATALKAN.
        JSONObject big = Money.requestManual(b, budi, "M2", 2000000);
        Activity request = push(main);
        request.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Maaf, saldo tidak mencukupi", ShadowToast.getTextOfLatestToast());
        request.findViewById(R.id.btnCancel).performClick();
        Activity tx = Host.runUntil(() -> Host.current instanceof TransactionDetailActivity
                && ((TextView) Host.current.findViewById(R.id.code_textview)).getText().length() > 0, 10000);
        assertEquals("Pembayaran anda telah batal dengan kode pembayaran " + big.getString("code"), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.texts(tx), Host.texts(tx).contains(big.getString("code") + "\nDIBATALKAN"));
        assertEquals("CANCELED", big.getJSONArray("deals").getJSONObject(0).getString("redeem_status"));

        b.seed.getJSONObject("app_info").put("timer_manual_transaction", 10000);
        JSONObject late = Money.requestManual(b, budi, "M1", 20000);
        Host.current = main;
        Activity request2 = push(main);
        // The request screen starts TimerService, but the service is not run on its own here, so
        // it is built from the started intent and created by hand.
        Robolectric.buildService(TimerService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        Host.run(100);
        // The countdown must already show 00:0 followed by a single digit.
        assertTrue(Host.texts(request2), Host.texts(request2).matches("(?s).*\n00:0[0-9]\n.*"));
        Activity tx2 = Host.runUntil(() -> Host.current instanceof TransactionDetailActivity // the cancelled screen's receiver, never destroyed here, may start one too
                && ((TextView) Host.current.findViewById(R.id.code_textview)).getText().toString().contains(late.optString("code")), 20000);
        assertTrue(Host.texts(tx2), Host.texts(tx2).contains(late.getString("code") + "\nEXPIRED"));
        assertEquals("Pembayaran anda telah expired dengan kode pembayaran " + late.getString("code"), ShadowToast.getTextOfLatestToast());
        assertEquals("expired", late.getJSONArray("deals").getJSONObject(0).getString("redeem_status"));
        assertTrue(request2.isFinishing());
        // The balance is unchanged, because neither the cancelled request nor the expired one took
        // money.
        assertEquals(1500000, budi.balance, 0);

        Backend.Handler detail = b.handler("GetTransaction"); // a detail that gives no timer: the request is reported expired at once
        // Wraps the saved handler: it calls the handler, then strips timer_left from its reply.
        // The original is restored once the expiry is seen.
        b.on("GetTransaction", r -> { JSONObject d = (JSONObject) detail.handle(r); d.getJSONObject("transaction").remove("timer_left"); return d; });
        b.seed.getJSONObject("app_info").remove("timer_manual_transaction");
        JSONObject untimed = Money.requestManual(b, budi, "M1", 20000);
        Host.current = main;
        deliver(main);
        // The test waits on the backend's deal status itself rather than on a screen.
        Host.runUntil(() -> "expired".equals(untimed.optJSONArray("deals").optJSONObject(0).optString("redeem_status")), 10000);
        assertEquals("Pembayaran anda telah expired dengan kode pembayaran " + untimed.getString("code"), ShadowToast.getTextOfLatestToast());
        b.on("GetTransaction", detail);

        Backend.Handler profile = b.handler("MemberGetProfile"); // a profile reply without the balance: the screen says so and closes
        b.on("MemberGetProfile", r -> { JSONObject d = (JSONObject) profile.handle(r); d.remove("balance"); return d; });
        Money.requestManual(b, budi, "M1", 20000);
        Host.current = main;
        Activity unread = deliver(main);
        // The screen finishes because the profile reply has no balance; the handler is restored
        // before the toast is checked.
        Host.runUntil(unread::isFinishing, 10000);
        b.on("MemberGetProfile", profile);
        assertTrue(unread.isFinishing());
        assertEquals("Terjadi kesalahan di server, silakan mengulangi kembali", ShadowToast.getTextOfLatestToast());
    }

    /** A mail app on the device, as a person's phone has one. */
    private static void mailApp() {
        // Adds a component with SEND and mailto SENDTO filters so that email intents resolve to
        // it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        pm.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND), sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        pm.addIntentFilterForActivity(mail, send);
        pm.addIntentFilterForActivity(mail, sendTo);
    }

    /** The scanner the home screen starts reads text; its result goes back to the main screen as the device would return it. */
    private static void scan(MainActivity main, String text) {
        // main is made current and the barcode tile is tapped. The scanner intent is taken from
        // the application's started-activity queue, and the result is returned with the text in
        // the SCAN_RESULT extra.
        Host.current = main;
        main.findViewById(R.id.barcode_layout).performClick();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        Host.run(300);
    }

    private static Activity payScreen() {
        // The pay screen counts as loaded once its progress bar is no longer shown.
        return Host.runUntil(() -> Host.current instanceof MerchantPayActivity && !Host.current.findViewById(R.id.merchant_progressbar).isShown(), 10000);
    }

    /** Types an amount and taps Bayar; returns the amount field's error. */
    private static String refused(Activity pay, EditText amount, String text) {
        // The error is cleared first so an earlier call's error is not returned; when no error is
        // set, String.valueOf gives "null".
        amount.setError(null);
        amount.setText(text);
        pay.findViewById(R.id.pay_btn).performClick();
        return String.valueOf(amount.getError());
    }

    /** Taps the button and answers Ya to the confirmation. */
    private static void confirm(Activity a, int button) {
        a.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The backend's latest notification to Budi, delivered and tapped; returns the screen it opens, loaded. */
    private static Activity push(MainActivity main) throws Exception {
        Activity request = deliver(main);
        return Host.runUntil(() -> request.findViewById(R.id.btnConfirm).isEnabled(), 10000);
    }

    /** The backend's latest notification to Budi, delivered as Firebase would and tapped; returns the screen it opens. */
    private static Activity deliver(MainActivity main) throws Exception {
        // Uses notification 0 of member 1's backend list. Its data fields are copied as strings,
        // and type, page, title and message are added before the message is passed to a freshly
        // built FCMService.
        JSONObject n = Backend.current().member("1").list("notification").get(0), d = n.getJSONObject("data");
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> k = d.keys(); k.hasNext(); ) { String key = k.next(); data.put(key, d.getString(key)); }
        data.put("type", "notification");
        data.put("page", n.getString("page"));
        data.put("title", n.getString("title"));
        data.put("message", n.getString("message"));
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's content intent is passed to onNewIntent, as tapping it
        // would deliver it.
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        main.onNewIntent(shadowOf(shown.contentIntent).getSavedIntent());
        return Host.runUntil(() -> Host.current instanceof NotificationConfirmActivity, 10000);
    }

    /** Budi signed in, the main screen unlocked with his PIN. */
    private static MainActivity unlocked() {
        Activity main = Flows.signedIn();
        pin(main, "123456");
        return (MainActivity) main;
    }

    /** Types the PIN on the PIN screen the caller started for result and hands its result back. */
    private static Activity pin(Activity caller, String pin) {
        return handBack(caller, typePin(pin));
    }

    private static Activity typePin(String pin) {
        Activity sec = Host.runUntil(() -> Host.current instanceof SecurityCodeActivity, 5000);
        // Each character minus '0' selects its pad in Flows.PAD.
        for (char c : pin.toCharArray()) sec.findViewById(Flows.PAD[c - '0']).performClick();
        // The wait ends either when the screen finishes (the PIN was accepted) or when its
        // progress bar hides while it stays open (the PIN was refused).
        Host.runUntil(() -> sec.isFinishing() || !sec.findViewById(R.id.security_code_progressbar).isShown(), 10000);
        return sec;
    }

    private static Activity handBack(Activity caller, Activity sec) {
        // The caller is made current and receives the PIN screen's result code and intent. The
        // value of the 300 ms Host.run is returned, and pin passes it on to its callers.
        Host.current = caller;
        shadowOf(caller).receiveResult(sec.getIntent(), shadowOf(sec).getResultCode(), shadowOf(sec).getResultIntent());
        return Host.run(300);
    }
}
