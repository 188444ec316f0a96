/*
 * Robolectric tests of the top-up flow for seeded member "1": amount entry, pending top-up detail,
 * bank-transfer confirmation, cancel, and online payment. Each test starts at home(), opens the
 * top-up screen and creates a request, then checks both the screens' texts and the top-up records
 * the backend keeps in member.list("topup"). Results between screens are passed by hand through
 * back(), which sets Host.current to the parent, so steps must run in order: child finished, then
 * back, then the parent is used. The helpers collect the visible texts, find the top-up history
 * tab and click views by their label.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavik.dorlavik.history.HistoryTopupFragment;
import com.dorlavik.dorlavik.ipay.PaymentActivity;
import com.dorlavik.dorlavik.ipay.WebViewIpayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopupTest {
    /** Home → Isi Saldo: 50,000 by transfer to Mandiri → the pending top-up (code, bank, total, which its copy icon
     *  copies) → confirmed with the sender's name → credited; the TopUp history tab shows it approved and the home
     *  screen the new balance. */
    @Test
    public void bankTransferTopupIsConfirmedAndCredited() throws Exception {
        Activity main = home();
        Member budi = Backend.current().member("1");
        Activity topup = openTopup(main);
        // Bank index 1 is the one shown as Mandiri on the detail screen.
        Activity detail = request(topup, "50000", 1);
        JSONObject t = budi.list("topup").get(0);
        String texts = Host.texts(detail);
        assertTrue(texts, texts.contains(t.getString("code")) && texts.contains("Mandiri") && texts.contains("1310012345678")
                && texts.contains("Rp " + String.format("%,d", 50000 + t.getInt("digit_random"))));
        assertTrue(detail.findViewById(R.id.img_clipboard).isShown());
        detail.findViewById(R.id.img_clipboard).performClick();
        ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon puts nominal_total on the clipboard and toasts the formatted total.
        assertEquals(t.getString("nominal_total"), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Total Pembayaran : Rp " + String.format("%,d", 50000 + t.getInt("digit_random")), ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.btn_confirm_topup).performClick();
        // The confirm screen counts as ready only once its bank spinner has an adapter.
        Activity confirm = Host.runUntil(() -> Host.current instanceof ConfirmTopupActivity
                && ((Spinner) Host.current.findViewById(R.id.listbank_spinner)).getAdapter() != null, 10000);
        ((EditText) confirm.findViewById(R.id.account_holder_edittext)).setText("Budi Santoso");
        confirm.findViewById(R.id.send_btn).performClick();
        RegisterTest.yes();
        Host.runUntil(confirm::isFinishing, 10000);
        assertEquals("approved", t.getString("status_confirm"));
        assertEquals("2", t.getString("confirm_bank_id"));
        assertEquals("Budi Santoso", t.getString("payment_from"));
        // The balance rises from 1,500,000 by the 50,000 requested, not by the total with
        // digit_random.
        assertEquals(1550000, budi.balance, 0.001);

        // Each back returns what Host.run yields, and that becomes the child of the next step, so
        // results pass up from confirm through detail and topup to main.
        back(back(back(confirm, detail), topup), main);
        Host.runUntil(() -> historyRows(main) > 0, 5000);
        String tab = texts(history(main).getView());
        assertTrue(tab, tab.contains(t.getString("code")) && tab.contains("approved"));
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
        // The balance text is waited for because the home tab refreshes it after the history tab
        // was shown.
        Host.runUntil(() -> ((TextView) main.findViewById(R.id.balance_textview)).getText().toString().contains("1,550,000"), 5000);
        assertTrue(((TextView) main.findViewById(R.id.balance_textview)).getText().toString().contains("1,550,000"));
    }

    /** The amount is required and at least the minimum; the sender's name is required; a second request while one is
     *  pending brings that one back with a notice; Batal cancels it; a session that is over leads to the login. */
    @Test
    public void amountRulesPendingNoticeCancelAndSessionOver() throws Exception {
        Activity main = home();
        Member budi = Backend.current().member("1");
        Activity topup = openTopup(main);
        topup.findViewById(R.id.continue_btn).performClick();
        // String.valueOf turns a missing error into "null", so a check that sets no error fails
        // with a readable value.
        assertEquals("Kolom jumlah top up harus diisi", String.valueOf(((EditText) topup.findViewById(R.id.amount_edittext)).getError()));
        ((EditText) topup.findViewById(R.id.amount_edittext)).setText("5000");
        topup.findViewById(R.id.continue_btn).performClick();
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("Nominal top up kurang dari batas minimal", ShadowToast.getTextOfLatestToast());
        // An amount below the minimum keeps the screen open and creates no top-up.
        assertTrue(!topup.isFinishing() && budi.list("topup").isEmpty());

        Activity detail = request(topup, "20000", 0);
        JSONObject t = budi.list("topup").get(0);
        detail.findViewById(R.id.btn_confirm_topup).performClick();
        Activity confirm = Host.runUntil(() -> Host.current instanceof ConfirmTopupActivity, 5000);
        confirm.findViewById(R.id.send_btn).performClick();
        // An empty sender's name is caught on the screen before anything is sent.
        assertEquals("Kolom nama pengirim harus diisi", String.valueOf(((EditText) confirm.findViewById(R.id.account_holder_edittext)).getError()));
        confirm.onBackPressed();
        back(confirm, detail);
        detail.onBackPressed();
        back(back(detail, topup), main);

        // A second request while one is pending creates nothing new: the pending top-up's detail
        // and a notice naming its code come back instead.
        Activity topup2 = openTopup(main), again = request(topup2, "30000", 2);
        String notice = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(notice, notice.contains("masih memiliki top up " + t.getString("code")));
        assertTrue(Host.texts(again).contains("BCA") && budi.list("topup").size() == 1);
        ShadowDialog.getLatestDialog().dismiss();
        again.findViewById(R.id.btn_cancel_topup).performClick();
        RegisterTest.yes();
        Host.runUntil(again::isFinishing, 10000);
        assertEquals("cancel", t.getString("status_confirm"));
        // A canceled top-up leaves the balance at 1,500,000.
        assertEquals(1500000, budi.balance, 0.001);

        back(again, topup2);
        // With sessions cleared, the next continue ends on the login screen.
        Backend.current().sessions.clear();
        topup2.findViewById(R.id.continue_btn).performClick();
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 10000) instanceof LoginActivity);
    }

    /** Online payment asks no bank; Online Pay → the payment methods: iPay88 opens the gateway page, which ends unpaid
     *  and leads back to the app: the TopUp history shows the top-up still pending; opened again, Midtrans (its stand-in
     *  ends canceled) leaves it pending too. */
    @Test
    public void onlinePaymentEndsUnpaidAndStaysPending() throws Exception {
        Activity main = home();
        Member budi = Backend.current().member("1");
        Activity topup = openTopup(main);
        topup.findViewById(R.id.midtrans_radiobutton).performClick();
        // Choosing online payment hides the bank choice.
        assertEquals(View.GONE, topup.findViewById(R.id.bank_layout).getVisibility());
        Activity detail = request(topup, "75000", 0);
        JSONObject t = budi.list("topup").get(0);
        assertEquals("1", t.getString("is_online_payment"));
        Activity web = pay(detail, "iPay88 Kartu Kredit");
        WebView view = web.findViewById(R.id.viewer_webview);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.contains("/pg/ipay?topup_id=" + t.getString("topup_id")));
        // The gateway page is fetched directly with OkHttp, since the shadow WebView only records
        // the URL it was given.
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        assertTrue(page, page.contains(t.getString("code")) && page.contains("pembayaran tidak dilakukan"));
        // The greedy regex keeps the href of the last link on the page; "x<a href="A">y<a
        // href="B">" gives "B".
        shadowOf(view).getWebViewClient().onPageFinished(view, page.replaceAll("(?s).*<a href=\"([^\"]*)\".*", "$1")); // the link followed
        assertTrue(web.isFinishing());
        back(back(back(web, detail), topup), main);
        assertTrue(detail.isFinishing() && topup.isFinishing() && t.getString("status_confirm").equals("pending") && t.getString("pg_type").equals("ipay"));
        Host.runUntil(() -> historyRows(main) > 0, 5000);
        ListView rows = history(main).getView().findViewById(R.id.history_listview);
        assertTrue(texts(rows), texts(rows).contains(t.getString("code")) && texts(rows).contains("pending"));
        // Tapping the first history row opens a new detail screen for the same pending top-up.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity again = Host.runUntil(() -> Host.current instanceof TopupDetailActivity && Host.current != detail, 5000);
        assertTrue(Host.texts(again), Host.texts(again).contains(t.getString("code")) && Host.texts(again).contains("Bayar Online"));

        // click matches whole labels, so "Kartu Kredit" does not pick the "iPay88 Kartu Kredit"
        // entry.
        pay(again, "Kartu Kredit");
        Host.runUntil(again::isFinishing, 10000);
        // Ending this payment toasts a cancel and leaves the top-up pending and the balance
        // unchanged.
        assertEquals("Transaksi dibatalkan", ShadowToast.getTextOfLatestToast());
        assertEquals("pending", t.getString("status_confirm"));
        assertEquals(1500000, budi.balance, 0.001);
    }

    /** Online Pay on the detail screen, the payment service with this label chosen; returns the screen reached. */
    static Activity pay(Activity detail, String label) {
        detail.findViewById(R.id.btn_confirm_topup).performClick();
        // The payment screen counts as ready once its method list has at least one entry.
        Activity payment = Host.runUntil(() -> Host.current instanceof PaymentActivity
                && ((ViewGroup) Host.current.findViewById(R.id.lineRadio)).getChildCount() > 0, 10000);
        click(payment.findViewById(R.id.lineRadio), label);
        payment.findViewById(R.id.btnSubmit).performClick();
        back(payment, detail);
        // Returns the gateway WebView screen, or whatever is current once the detail screen
        // finishes.
        return Host.runUntil(() -> Host.current instanceof WebViewIpayActivity || detail.isFinishing(), 10000);
    }

    static void click(View v, String text) {
        // Clicks every TextView whose whole text equals the label, searching the tree depth first,
        // so a repeated label is clicked more than once.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) click(((ViewGroup) v).getChildAt(i), text);
    }

    /** Budi on the main screen, the promo popup it opens with closed. */
    static Activity home() {
        Activity main = Flows.signedIn();
        // The promo popup may not appear; if it does within the wait it is finished, and main is
        // made current either way.
        if (Host.runUntil(() -> Host.current instanceof PopUpActivity, 5000) instanceof PopUpActivity) Host.current.finish();
        return Host.current = main;
    }

    static Activity openTopup(Activity main) {
        main.findViewById(R.id.topup_layout).performClick();
        // Ready only once the bank spinner has an adapter, so request can select a bank.
        Activity a = Host.runUntil(() -> Host.current instanceof TopupActivity
                && ((Spinner) Host.current.findViewById(R.id.listbank_spinner)).getAdapter() != null, 10000);
        assertTrue(a + Host.texts(a), a instanceof TopupActivity);
        return a;
    }

    static Activity request(Activity topup, String amount, int bank) {
        ((Spinner) topup.findViewById(R.id.listbank_spinner)).setSelection(bank);
        // The bank is selected and given time to be handled before the amount is typed and
        // continue tapped.
        Host.run(300);
        ((EditText) topup.findViewById(R.id.amount_edittext)).setText(amount);
        topup.findViewById(R.id.continue_btn).performClick();
        return Host.runUntil(() -> Host.current instanceof TopupDetailActivity, 10000);
    }

    static HistoryTopupFragment history(Activity main) {
        // Looks in main's fragments for the history page, then in its child fragments for the
        // top-up tab; returns null if either is absent.
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c instanceof HistoryTopupFragment) return (HistoryTopupFragment) c;
        return null;
    }

    static int historyRows(Activity main) {
        HistoryTopupFragment h = history(main);
        // Returns 0 while the tab, its view, the list or its adapter is missing, so it can be
        // polled before the tab has loaded.
        ListView lv = h == null || h.getView() == null ? null : (ListView) h.getView().findViewById(R.id.history_listview);
        return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    static String texts(View v) {
        // A view that is not VISIBLE adds nothing, and neither does anything under it.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each TextView adds its text and a newline, then its children follow in order.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The child screen has finished: its result goes back to the screen that started it. */
    static Activity back(Activity child, Activity parent) {
        // The child's intent, result code and result intent are passed to the parent, then the
        // parent is made current and given time to handle them.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.current = parent;
        return Host.run(500);
    }
}
