/*
 * Robolectric tests for the History tab and its detail screens. Each test first makes records,
 * either through post, which calls the test backend's HTTP API as the app would, or through
 * Money's direct adjustments, and then opens a History sub-tab and compares the text its rows
 * draw. tab switches the inner pager and returns the visible fragment, and rows and text flatten a
 * list's row views into newline-separated text. plain drops the date and time lines, and back
 * walks the main screen through stop and restart as if returning from a detail. Other tests cover
 * paging by ten, date-range search, a per-merchant reward view, a notification link and a lost
 * session.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.history.HistoryBalanceFragment;
import com.dorlavik.dorlavik.history.DetailRewardActivity;
import com.dorlavik.dorlavik.history.HistoryLoyaltyFragment;
import com.dorlavik.dorlavik.history.HistoryMerchantFragment;
import com.dorlavik.dorlavik.history.NotificationListActivity;
import com.dorlavik.dorlavik.history.HistoryRewardFragment;
import com.dorlavik.dorlavik.history.HistoryTopupFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import backend.Backend;
import backend.Host;
import backend.Member;
import backend.Money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Test
    public void historyTabsShowWhatTheMemberDid() throws Exception {
        MainActivity main = (MainActivity) TopupTest.home();
        Member budi = Backend.current().member("1");
        // The top-up request's data carries the topup_id that the confirm call needs and the code
        // the top-up row shows.
        JSONObject t = new JSONObject(post(main, "1", "CheckRequestTopup", "nominal", "100000", "bank_id", "1", "is_online_payment", "0")).getJSONObject("data");
        post(main, "1", "MemberTopupConfirm", "topup_id", t.getString("topup_id"), "account_holder", "Budi", "bank_id", "1");
        post(main, "2", "MemberTransferBalance", "phone", "628111111111", "nominal", "20000", "pin_code", "654321"); // Siti pays Budi
        // The member with id "1" sends 50,000, withdraws 60,000, pays 100,000 by QR and buys deal
        // D1 with reward, so every kind of balance and reward row exists.
        post(main, "1", "MemberTransferBalance", "phone", "628122222222", "nominal", "50000", "pin_code", "123456");
        post(main, "1", "MemberWithdraw", "bank", "BCA", "account_number", "998877", "account_holder", "Budi", "nominal", "60000", "pin_code", "123456");
        String qr = new JSONObject(post(main, "1", "TransactionQR", "merchant_id", "M1", "nominal", "100000", "payment_type", "BALANCE", "pin_code", "123456"))
                .getJSONObject("data").getJSONObject("transaction").getString("code");
        post(main, "1", "TransactionDeal", "deal_id", "D1", "qty", "1", "payment_type", "REWARD", "pin_code", "123456");
        // A direct credit of 5,000, without the API, which shows in the history as a manual
        // balance row.
        Money.adjustBalance(Backend.current(), budi, 5000, "Koreksi saldo");
        assertEquals(1415000, budi.balance, 0);

        // Main pager page 2 is History; the wait lets its first sub-tab load.
        main.main_viewpager.setCurrentItem(2);
        Host.run(2000);
        Fragment saldo = tab(main, 0, HistoryBalanceFragment.class);
        assertTrue(Host.texts(main).contains("Jumlah Saldo Anda : Rp 1,415,000"));
        String rows = rows(saldo);
        // Each pair is a row's label and its amount; contains checks only that each is present,
        // not their order.
        for (String r : new String[]{"Koreksi saldo\nBalance Manual", "+ Rp 5,000", "Pembayaran ke Kopi Nusantara\nTransaction", "- Rp 100,000",
                "Tarik saldo ke BCA 998877\nWithdraw", "- Rp 60,000", "Transfer saldo ke Siti Aminah\nTransfer", "- Rp 50,000",
                "Transfer saldo dari Siti Aminah\nTransfer", "+ Rp 20,000", "Top up saldo " + t.getString("code") + "\nTop Up", "+ Rp 100,000"})
            assertTrue(r, rows.contains(r));

        ListView list = saldo.getView().findViewById(R.id.history_listview);
        list.performItemClick(null, 0, 0); // the back office's correction: its detail from the row
        Activity d = Host.runUntil(() -> Host.current instanceof BalanceDetailActivity, 5000);
        // Index 0 is the newest entry of the member's balance history, which is the 5,000
        // correction just made.
        String ref = budi.list("balance_history").get(0).getString("reference_code");
        assertTrue(Host.texts(d), Host.texts(d).contains("+ Rp 5,000\nBalance Manual " + ref + "\nNo Referensi\n" + ref)
                && Host.texts(d).contains("Keterangan\nKoreksi saldo"));
        back(main, d);
        saldo = tab(main, 0, HistoryBalanceFragment.class); // the list is kept
        assertEquals(rows, rows(saldo));
        ((ListView) saldo.getView().findViewById(R.id.history_listview)).performItemClick(null, 1, 1); // the merchant payment
        d = Host.runUntil(() -> Host.current instanceof TransactionDetailActivity, 5000);
        // A merchant payment opens the transaction detail with its QR code and the mode "manual".
        assertEquals(qr + " manual", d.getIntent().getStringExtra("code") + " " + d.getIntent().getStringExtra("mode"));
        back(main, d);
        // After the second return, the list still matches the first reading.
        assertEquals(rows, rows(tab(main, 0, HistoryBalanceFragment.class)));

        Fragment reward = tab(main, 1, HistoryRewardFragment.class);
        assertTrue(Host.texts(main).contains("Jumlah Reward Anda : 10,000"));
        // plain strips the date and time lines, so only the label, type and amount of each reward
        // row are compared.
        assertEquals("Beli 1 Kopi Susu Gula Aren\nDeal\n-25,000\nReward dari Pembayaran ke Kopi Nusantara\nTransaction\n+10,000\n", plain(rows(reward)));
        Fragment topup = tab(main, 2, HistoryTopupFragment.class);
        ((ListView) topup.getView().findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        back(main, Host.runUntil(() -> Host.current instanceof TopupDetailActivity, 5000));
        assertTrue(rows(tab(main, 2, HistoryTopupFragment.class)).contains(t.getString("code")));
        assertEquals("Loyalty point dari Beli 1 Kopi Susu Gula Aren\nDeal\n+ 25\nLoyalty point dari Pembayaran ke Kopi Nusantara\nTransaction\n+ 100\n",
                plain(rows(tab(main, 4, HistoryLoyaltyFragment.class))));
        // The loyalty points on the member's record must be 425.
        assertEquals(425, budi.loyalty_point);
    }

    @Test
    public void balancePagesByTenAndDatePickers() throws Exception {
        MainActivity main = (MainActivity) TopupTest.home();
        // Twelve transfers of 1,000 to 12,000, so the newest-first first page of ten holds 12,000
        // down to 3,000.
        for (int i = 1; i <= 12; i++) post(main, "1", "MemberTransferBalance", "phone", "628122222222", "nominal", String.valueOf(1000 * i), "pin_code", "123456");
        main.main_viewpager.setCurrentItem(2);
        Host.run(2000);
        Fragment saldo = tab(main, 0, HistoryBalanceFragment.class);
        ListView list = saldo.getView().findViewById(R.id.history_listview);
        assertEquals(10, list.getAdapter().getCount());
        // A first page of exactly ten: 12,000 is on it and 2,000 is not.
        assertTrue(rows(saldo).contains("- Rp 12,000") && !rows(saldo).contains("- Rp 2,000"));
        Backend b = Backend.current();
        Backend.Handler pages = b.handler("MemberBalanceHistory");
        // Wraps the handler so that only pages after the first, where limit_start is not "0", are
        // answered after 1 s; the first page stays fast.
        b.on("MemberBalanceHistory", r -> { if (!"0".equals(r.get("limit_start"))) Thread.sleep(1000); return pages.handle(r); });
        list.setSelection(9); // a slow next page, and Cari before it comes: only the search's rows stay
        Host.run(300);
        saldo.getView().findViewById(R.id.search_btn).performClick();
        Host.run(2000);
        // The slow page's rows must not be added to the search's ten.
        assertEquals(10, list.getAdapter().getCount());
        list.setSelection(9); // scrolled to the end: the next page
        Host.run(2000);
        // Scrolling to the end loads the last two, 2,000 and 1,000, giving 12 rows.
        assertEquals(12, list.getAdapter().getCount());
        assertTrue(rows(saldo).endsWith("- Rp 1,000\n"));

        TextView start = saldo.getView().findViewById(R.id.start_date_label);
        start.performClick();
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January and the label reads 05 Jan 2026.
        p.updateDate(2026, 0, 5);
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        assertEquals("05 Jan 2026", start.getText().toString());
    }

    @Test
    public void searchListsOnlyThePickedDays() throws Exception {
        MainActivity main = (MainActivity) TopupTest.home();
        for (int i = 1; i <= 4; i++) post(main, "1", "MemberTransferBalance", "phone", "628122222222", "nominal", String.valueOf(1000 * i), "pin_code", "123456");
        List<JSONObject> ledger = Backend.current().member("1").list("balance_history"); // newest first: 4,000 stays today
        // Entries 1 to 3 are the 3,000, 2,000 and 1,000 transfers, backdated to March 10, March 9
        // and February 1 of 2025.
        ledger.get(1).put("date", "2025-03-10 10:00:00");
        ledger.get(2).put("date", "2025-03-09 09:00:00");
        ledger.get(3).put("date", "2025-02-01 08:00:00");
        main.main_viewpager.setCurrentItem(2);
        Host.run(2000);
        Fragment saldo = tab(main, 0, HistoryBalanceFragment.class);
        String to = "Transfer saldo ke Siti Aminah\nTransfer\n";
        // Only the 4,000 transfer is dated today, so the default range shows it alone.
        assertEquals(to + "- Rp 4,000\n", plain(rows(saldo))); // today to today, as the labels show

        // Month 2 is March, so the range March 9 to 10 keeps the 3,000 and 2,000 rows, each under
        // its date.
        search(saldo, 2025, 2, 9, 2025, 2, 10);
        assertEquals("10 Mar 2025\n" + to + "10:00:00\n- Rp 3,000\n09 Mar 2025\n" + to + "09:00:00\n- Rp 2,000\n", rows(saldo));
        search(saldo, 2025, 1, 1, 2025, 1, 1); // a second search replaces the list
        assertEquals("01 Feb 2025\n" + to + "08:00:00\n- Rp 1,000\n", rows(saldo));
    }

    /** Picks the start and end days on a history screen's date labels and taps Cari; waits for the list to change. */
    static void search(Fragment f, int y1, int m1, int d1, int y2, int m2, int d2) {
        // Each entry holds a label's id followed by the year, month from 0, and day to pick for
        // it.
        int[][] days = {{R.id.start_date_label, y1, m1, d1}, {R.id.end_date_label, y2, m2, d2}};
        for (int[] d : days) {
            f.getView().findViewById(d[0]).performClick();
            DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
            p.updateDate(d[1], d[2], d[3]);
            p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the picker to close before opening the next one.
            Host.runUntil(() -> !p.isShowing(), 2000);
        }
        String before = rows(f);
        f.getView().findViewById(R.id.search_btn).performClick();
        // Waits until the rows are not empty and differ from before; a search whose result matches
        // the old rows waits the full 10 s.
        Host.runUntil(() -> !rows(f).isEmpty() && !rows(f).equals(before), 10000);
    }

    @Test
    public void clmOrganisationShowsRewardPerMerchant() throws Exception {
        // At 5% back, the 40,000 payment earns 2,000 reward at merchant M2.
        post(TopupTest.home(), "1", "TransactionQR", "merchant_id", "M2", "nominal", "40000", "payment_type", "BALANCE", "pin_code", "123456"); // 5% back
        Member budi = Backend.current().member("1");
        // 2,000 plus this 500 gives the 2,500 the merchant row and detail show.
        Money.adjustReward(Backend.current(), budi, "M2", 500, "Bonus pembukaan");
        Backend.current().seed.getJSONObject("app_info").put("org_type", "CLM"); // the organisation turns CLM; the app starts again
        Host.launch(SplashActivity.class, null);
        MainActivity main = (MainActivity) Flows.main(null, 15000);
        // A pop-up that shows on the new start is closed; if none comes within 5 s, the test goes
        // on.
        if (Host.runUntil(() -> Host.current instanceof PopUpActivity, 5000) instanceof PopUpActivity) Host.current.finish();
        main.main_viewpager.setCurrentItem(2);
        Host.run(2000);
        Fragment merchants = tab(main, 1, HistoryMerchantFragment.class);
        RecyclerView rv = merchants.getView().findViewById(R.id.history_recyclerview);
        // A RecyclerView creates its child rows only in layout, so it is measured and laid out at
        // 480 by 800 before its rows are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        StringBuilder sb = new StringBuilder();
        text(rv, sb);
        assertEquals("Sinema Ria\nTersedia di 1 lokasi\n2,500\n", sb.toString());
        // The first row's select image opens that merchant's reward detail.
        rv.getChildAt(0).findViewById(R.id.select_imageview).performClick();
        Activity d = Host.runUntil(() -> Host.current instanceof DetailRewardActivity, 5000);
        Host.run(2000);
        assertTrue(Host.texts(d), Host.texts(d).contains("Jumlah Reward Anda : 2,500"));
        assertEquals("Bonus pembukaan\nBalance Manual\n+500\nReward dari Pembayaran ke Sinema Ria\nTransaction\n+2,000\n", plain(rows(d)));
        ListView list = d.findViewById(R.id.history_listview);
        list.performItemClick(null, 0, 0);
        Activity r = Host.runUntil(() -> Host.current instanceof RewardDetailActivity, 5000);
        // Index 0 of the reward history is the newest entry, the 500 bonus.
        String ref = budi.list("reward_history").get(0).getString("reference_code");
        assertTrue(Host.texts(r), Host.texts(r).contains("Balance Manual " + ref + "\n+500") && Host.texts(r).contains("Keterangan\nBonus pembukaan"));
    }

    @Test
    public void balanceNotificationOpensItsEntryAndSessionOverLogsOut() throws Exception {
        MainActivity main = (MainActivity) TopupTest.home();
        // The returned row carries the ref_id the notification links to and the reference_code the
        // detail shows.
        JSONObject row = Money.adjustBalance(Backend.current(), Backend.current().member("1"), -7500, "Biaya kartu");
        // The position of menu id "0" in the menu list is the notifications entry.
        int i = main.list_menu_id.indexOf("0");
        ((ListView) main.findViewById(R.id.main_menu_listview)).performItemClick(null, i, i);
        Activity notes = Host.runUntil(() -> Host.current instanceof NotificationListActivity, 5000);
        Host.run(1500);
        ((ListView) notes.findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        Activity d = Host.runUntil(() -> Host.current instanceof BalanceDetailActivity, 5000);
        Host.run(1500); // MemberBalanceHistory by ref_id
        assertEquals(row.getString("ref_id"), d.getIntent().getStringExtra("ref_id"));
        assertTrue(Host.texts(d), Host.texts(d).contains("-7,500\nBalance Manual " + row.getString("reference_code")) && Host.texts(d).contains("Biaya kartu"));

        Backend.current().sessions.clear(); // the session is over
        Host.current = main;
        main.main_viewpager.setCurrentItem(2);
        ((ViewPager) main.history_fragment.getView().findViewById(R.id.history_viewpager)).setCurrentItem(4);
        Activity login = Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        assertTrue(login instanceof LoginActivity);
        assertEquals("Sesi Anda telah berakhir", ShadowToast.getTextOfLatestToast());
        // The session-over path also clears the stored user data.
        assertNull(new Helper(main).getUserData());
    }

    /** Row texts without their date and time lines. */
    static String plain(String rows) {
        // Removes lines such as "10 Mar 2025" and "10:00:00", each with its newline, and leaves
        // all other lines.
        return rows.replaceAll("\\d\\d [A-Za-z]{3} \\d{4}\n|\\d\\d:\\d\\d:\\d\\d\n", "");
    }

    /** Shows tab i of History and waits for its replies; returns its fragment. */
    static Fragment tab(MainActivity main, int i, Class<?> cls) {
        // Host.current is set to main first, so the screens and requests that follow are taken as
        // coming from main.
        Host.current = main;
        ((ViewPager) main.history_fragment.getView().findViewById(R.id.history_viewpager)).setCurrentItem(i);
        Host.run(2000);
        // The pager also keeps neighbouring pages attached, so the visible-hint check picks the
        // page actually shown; if none matches, the test fails.
        for (Fragment f : main.history_fragment.getChildFragmentManager().getFragments()) if (cls.isInstance(f) && f.getUserVisibleHint()) return f;
        throw new AssertionError(cls + " not shown");
    }

    /** The texts of every row of a history list, as its adapter draws them. */
    static String rows(Fragment f) {
        return rows((ListView) f.getView().findViewById(R.id.history_listview));
    }

    static String rows(Activity a) {
        return rows((ListView) a.findViewById(R.id.history_listview));
    }

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Each row view is built fresh from the adapter with no view to reuse; a list without an
        // adapter gives empty text.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) text(list.getAdapter().getView(i, null, list), sb);
        return sb.toString();
    }

    /**
     * Depth-first: a view that is not VISIBLE is skipped with all of its children, and every
     * TextView with text, buttons and edit fields included, adds one line.
     */
    static void text(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Leaves the main screen for detail d and comes back to it, as Android stops and restarts it. */
    static void back(MainActivity main, Activity d) {
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        // Pause and stop run before d finishes, and restart, start and resume after, in the order
        // Android uses when going back.
        i.callActivityOnPause(main);
        i.callActivityOnStop(main);
        d.finish();
        i.callActivityOnRestart(main);
        i.callActivityOnStart(main);
        i.callActivityOnResume(main);
        Host.current = main;
        Host.run(2000);
    }

    /** Posts an action to the backend as member m's app would, with the device's session. */
    static String post(Activity a, String m, String action, String... kv) throws Exception {
        // The body is form-encoded: values are URL-encoded, while keys, the session id and the
        // member id are appended as they are. kv must hold key/value pairs; an odd count makes
        // kv[i + 1] throw.
        StringBuilder body = new StringBuilder("session_id=" + new Helper(a).getSessionId() + "&lang=id&member_id=" + m);
        for (int i = 0; i < kv.length; i += 2) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.URL + "/api/" + action).openConnection();
        // Turning output on makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // reply as one token.
            String reply = in.useDelimiter("\\A").next();
            // Any reply whose err_code is not "0" fails the calling test, with the reply as the
            // message.
            assertTrue(reply, reply.contains("\"err_code\":\"0\""));
            return reply;
        }
    }
}
