/*
 * Robolectric tests that drive the point screens against the in-test backend: redeeming a
 * catalogue gift with a PIN, following the redeem and point histories, the checks that refuse a
 * redeem, and the membership level pages. Each test starts from a signed-in member and reaches
 * screens through small helpers that tap a view and then wait for Host.current to become the
 * expected activity, followed by a pause for its replies. The helpers set Host.current to the
 * screen they tap on, because the waits compare against it. The assertions read both the rendered
 * texts and the backend's member record and seed data, so each flow checks that the screen and the
 * stored state agree.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Host;
import backend.Member;
import com.dorlavik.dorlavik.group.LoyaltyInfoActivity;
import com.dorlavik.dorlavik.group.MembershipGroupActivity;
import com.dorlavik.dorlavik.history.DetailPointActivity;
import com.dorlavik.dorlavik.point.GiftDetailActivity;
import com.dorlavik.dorlavik.point.GiftPayActivity;
import com.dorlavik.dorlavik.point.HistoryRedeemActivity;
import com.dorlavik.dorlavik.point.ListGiftActivity;
import com.dorlavik.dorlavik.point.PointActivity;
import com.dorlavik.dorlavik.point.TransactionDetailGiftActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * Redeems the first catalogue gift with the right PIN, then checks the result on the screens
     * that show it: the detail's stock, the balance, the redeem history and its tabs, and the
     * point history. It ends by leaving a redeem history whose reply is slowed, then stopping the
     * backend.
     */
    @Test
    public void memberRedeemsAGiftAndFollowsItsHistories() throws Exception {
        Activity p = points();
        // The starting 1,200 pts is the base for the checks below: 1,200 − 500 = 700.
        assertTrue(Host.texts(p).contains("Jumlah Point Anda : 1,200 pts"));
        Activity d = gift(p, 0);
        assertTrue(Host.texts(d).contains("Tumbler Kopi Nusantara\n500 pts\nTersedia (10)"));
        Activity g = pay(d);
        assertTrue(Host.texts(g).contains("Jumlah Point Anda : 1,200 pts\nJumlah Pembayaran : 500 pts"));
        confirm(g, "123456");
        Host.runUntil(g::isFinishing, 5000);
        Member budi = Backend.current().member("1");
        // The payment code is generated by the backend, so the expected toast is built from the
        // stored gift record rather than from a literal.
        String code = budi.list("gift").get(0).getString("code");
        assertEquals("Pembayaran telah berhasil dilakukan dengan kode pembayaran " + code, ShadowToast.getTextOfLatestToast());
        // The pay screen was started for result from the detail screen; back() replays that result
        // so the detail refreshes its stock from 10 to 9.
        back(d, g);
        assertTrue(Host.texts(d).contains("Tersedia (9)"));
        // The redeem has to change both the member's points and the seed's stock; the screen alone
        // would not prove either.
        assertEquals(700, budi.point);
        assertEquals(9, Backend.current().seed.getJSONArray("gifts").getJSONObject(0).getInt("stock"));

        Activity h = open(p, R.id.layout_redeem_history, HistoryRedeemActivity.class);
        RecyclerView rows = h.findViewById(R.id.listdeal_recyclerview);
        assertTrue(Host.texts(h).contains("Tumbler Kopi Nusantara\nJumlah : 1\n500 pts"));
        rows.getChildAt(0).findViewById(R.id.deal_container_linearlayout).performClick();
        Activity t = Host.runUntil(() -> Host.current instanceof TransactionDetailGiftActivity, 5000);
        // The extra wait lets the transaction detail's own reply arrive before its texts are read.
        Host.run(1500);
        String otp = budi.list("gift").get(0).getJSONArray("deals").getJSONObject(0).getString("deal_otp");
        // In this form of assertTrue the first argument is the failure message, so a failed check
        // prints every text on the screen.
        assertTrue(Host.texts(t), Host.texts(t).contains("KODE TRANSAKSI : " + code + "\nKode OTP : " + otp + "\nBELUM TERPAKAI\nValid Hingga\n31 Mar 2031"));
        assertTrue(Host.texts(t).contains("Metode Bayar\nPOIN\nTotal Pembayaran\n500 pts"));

        budi.list("gift").get(0).getJSONArray("deals").getJSONObject(0).put("redeem_status", "approved"); // the vendor took the OTP
        // The tab checks below expect the approved deal on tab 1 and an empty tab 2.
        ViewPager tabs = h.findViewById(R.id.mydeal_viewpager);
        tabs.setCurrentItem(1);
        Host.run(1500);
        assertEquals("Tumbler Kopi Nusantara", rowName(tabs, 1));
        tabs.setCurrentItem(2);
        Host.run(1500);
        // rowName gives null when the tab's list has no rows.
        assertNull(rowName(tabs, 2));

        Activity ph = open(p, R.id.layout_point_history, DetailPointActivity.class);
        assertTrue(Host.texts(ph), Host.texts(ph).contains("Jumlah Point Anda : 700 pts"));
        assertTrue(Host.texts(ph).contains("Tukar poin dengan Tumbler Kopi Nusantara\nRedeem Gift\n"));
        // The point history shows the redeem as a separate -500 line.
        assertTrue(Host.texts(ph).contains("\n-500\n"));

        h.onBackPressed(); // back in the redeem history, the member leaves it while its list is on its way, then the line drops
        Backend b = Backend.current();
        // The original handler is kept so the wrapper can call it after its one-second sleep.
        Backend.Handler redeemed = b.handler("MemberGetRedeemGift");
        b.on("MemberGetRedeemGift", r -> { Thread.sleep(1000); return redeemed.handle(r); });
        // Built directly through Robolectric rather than by a tap, so the test can drive its
        // lifecycle by hand.
        ActivityController<HistoryRedeemActivity> left = Robolectric.buildActivity(HistoryRedeemActivity.class).setup();
        // 300 ms is shorter than the 1,000 ms sleep, so the request is still pending when the
        // screen is finished and destroyed.
        Host.run(300);
        left.get().finish();
        left.pause().stop().destroy();
        // With the backend stopped, the last run lets the late reply or the failure reach the
        // destroyed screen; no assertion follows, so the test only requires that nothing throws.
        b.stop();
        Host.run(1500);
    }

    /**
     * Three refusals: too few points caught by the screen, a wrong PIN and then too few points
     * caught by the backend, and a gift past its redeem period.
     */
    @Test
    public void redeemChecksPointsPinAndExpiry() throws Exception {
        Activity p = points();
        Member budi = Backend.current().member("1");
        Activity d = gift(p, 1); // Tiket Nonton Gratis, 1,000 pts
        // 900 is below the gift's 1,000, so the pay screen refuses before any confirm dialog
        // opens.
        budi.point = 900;
        Activity g = pay(d);
        g.findViewById(R.id.pay_btn).performClick();
        assertEquals("Jumlah Point tidak mencukupi", ShadowToast.getTextOfLatestToast());
        // No latest dialog proves the confirm dialog never opened.
        assertNull(ShadowDialog.getLatestDialog());

        budi.point = 1200;
        // The pay screen is opened again at 1,200 so it passes its own check with the balance it
        // shows.
        g.finish();
        g = pay(d);
        // At 400 only the backend's check can refuse the redeem.
        budi.point = 400; // spent elsewhere since the screen showed 1,200
        // The wrong PIN 111111 is refused before anything is sent.
        confirm(g, "111111");
        assertEquals("PIN yang Anda masukkan salah", ShadowToast.getTextOfLatestToast());
        // The right PIN reaches the backend, which refuses because 400 is below 1,000.
        Flows.pin(g, "123456");
        Host.run(1500);
        assertEquals("Jumlah Point tidak mencukupi", ShadowToast.getTextOfLatestToast());
        // Nothing changed: the screen stays open, the button is enabled again, the balance is
        // still 400, there is no gift record and the stock stays at 5.
        assertFalse(g.isFinishing());
        assertTrue(g.findViewById(R.id.pay_btn).isEnabled());
        assertEquals(400, budi.point);
        assertTrue(budi.list("gift").isEmpty());
        assertEquals(5, Backend.current().seed.getJSONArray("gifts").getJSONObject(1).getInt("stock"));

        Activity x = gift(p, 2); // Payung, past its redeem period
        assertEquals("expired", ShadowToast.getTextOfLatestToast());
        assertFalse(x.findViewById(R.id.pay_btn).isEnabled());
    }

    /**
     * The level on home, the level page with the points still needed, the loyalty info page, and
     * an ended session sending the member back to login.
     */
    @Test
    public void memberFollowsMembershipLevel() {
        MainActivity main = (MainActivity) Flows.signedIn();
        Host.run(1500);
        assertEquals("Basic", main.home_fragment.membership_group.getText().toString());
        main.home_fragment.membership_group.performClick();
        Activity m = Host.runUntil(() -> Host.current instanceof MembershipGroupActivity, 5000);
        Host.run(1500);
        // 300 points against Silver's 500 gives 500 − 300 = 200 pts to go.
        assertTrue(Host.texts(m), Host.texts(m).contains("Loyalty Point 300\nBasic\n0 pts\n200 pts lagi untuk menjadi Silver"));
        assertTrue(Host.texts(m).contains("Silver\n500 pts\nHadiah tambahan 2 %\nGold\n2,000 pts\nHadiah tambahan 5 %"));
        m.findViewById(R.id.loyalty_point_layout).performClick();
        Activity i = Host.runUntil(() -> Host.current instanceof LoyaltyInfoActivity, 5000);
        Host.run(1500);
        // The info page is loaded into the WebView as HTML data rather than from an address.
        assertTrue(shadowOf((WebView) i.findViewById(R.id.viewer_webview)).getLastLoadData().data.startsWith("<h3>Poin Loyalitas</h3>"));

        // Only the server's sessions are cleared; Host.current is reset to main because menu()
        // waits against it.
        Backend.current().sessions.clear();
        Host.current = main;
        menu(main, PointActivity.class);
        Host.runUntil(() -> Host.current instanceof LoginActivity, 5000);
        assertEquals("Sesi Anda telah berakhir", ShadowToast.getTextOfLatestToast());
    }


    /** Budi signed in, on "Poin saya" from the main menu. */
    private static Activity points() {
        return menu((MainActivity) Flows.signedIn(), PointActivity.class);
    }

    /**
     * Finds the menu row by its id "6" rather than by a fixed position, so the row order can
     * change; if "6" is absent, indexOf gives -1. For example, the list ["1", "6"] gives position
     * 1.
     */
    private static Activity menu(MainActivity main, Class<?> screen) {
        int i = main.list_menu_id.indexOf("6");
        ((ListView) main.findViewById(R.id.main_menu_listview)).performItemClick(null, i, i);
        Activity a = Host.runUntil(() -> screen.isInstance(Host.current), 5000);
        Host.run(1500);
        return a;
    }

    /** Taps a row of PointActivity and waits for the screen it opens and its replies. */
    private static Activity open(Activity p, int row, Class<?> screen) {
        Host.current = p;
        p.findViewById(row).performClick();
        Activity a = Host.runUntil(() -> screen.isInstance(Host.current), 5000);
        // Waits longer here than the other helpers before returning.
        Host.run(2000);
        return a;
    }

    /** The gift catalogue, then the gift at a position of it. */
    private static Activity gift(Activity p, int position) {
        Activity l = open(p, R.id.layout_gift_redeem, ListGiftActivity.class);
        RecyclerView rv = l.findViewById(R.id.listdeal_recyclerview);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled and given 300 ms first.
        rv.scrollToPosition(position);
        Host.run(300);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deal_container_linearlayout).performClick();
        Activity d = Host.runUntil(() -> Host.current instanceof GiftDetailActivity, 5000);
        Host.run(1500);
        return d;
    }

    private static Activity pay(Activity d) {
        Host.current = d;
        d.findViewById(R.id.pay_btn).performClick();
        // Also requires a GiftPayActivity that is not finishing, because an earlier one that was
        // just finished may still be Host.current.
        Activity g = Host.runUntil(() -> Host.current instanceof GiftPayActivity && !Host.current.isFinishing(), 5000);
        Host.run(1500);
        return g;
    }

    /** Taps Redeem, says yes and types the PIN on the security code pad it starts. */
    private static void confirm(Activity g, String pin) {
        g.findViewById(R.id.pay_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flows.pin(g, pin);
    }


    /**
     * Feeds done's result code and data to the caller as the answer to the request intent it was
     * started with, then makes the caller current again.
     */
    private static void back(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Host.current = caller;
    }

    /** The gift name on the first row of a redeem history tab, or null when the tab lists nothing. */
    private static String rowName(ViewPager tabs, int tab) {
        // Reads the view of the fragment at that tab from the adapter; an empty list gives null.
        View page = ((android.support.v4.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(tab).getView();
        RecyclerView rv = page.findViewById(R.id.listdeal_recyclerview);
        return rv.getChildCount() == 0 ? null : ((TextView) rv.getChildAt(0).findViewById(R.id.deal_textview)).getText().toString();
    }
}
