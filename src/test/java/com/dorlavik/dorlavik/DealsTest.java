/*
 * Robolectric tests that drive the deal flows through the app's own screens against the test
 * Backend: browsing and buying deals, the wishlist, redeeming by a scanned QR, the promo and
 * search lists, and the pay screen's checks. Host.current stands for the screen in front, and
 * helpers that finish a screen, deliver a scan or hand back a PIN result set it by hand. Most
 * steps tap a view, wait on Host.run or Host.runUntil for the app's replies, then read the
 * screen's texts, the latest toast or the backend member's records. Each test starts from main(),
 * a freshly started backend with the member signed in and past the PIN pad.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlavik.dorlavik.deal.AllDealFragment;
import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.deal.DealImageActivity;
import com.dorlavik.dorlavik.deal.DealPayActivity;
import com.dorlavik.dorlavik.deal.DealReedemActivity;
import com.dorlavik.dorlavik.deal.ListDealActivity;
import com.dorlavik.dorlavik.deal.MyDealNotUsedFragment;
import com.dorlavik.dorlavik.deal.MyDealUsedFragment;
import com.dorlavik.dorlavik.deal.PromoDealFragment;
import com.dorlavik.dorlavik.deal.RedeemPlaceActivity;
import com.dorlavik.dorlavik.deal.SearchDealFragment;
import com.dorlavik.dorlavik.deal.WishlistActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.search.DealSearchFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {


    /**
     * Flows.pin returns the screen that started the pad once the pad accepts the PIN, so this is
     * normally the main screen reached after login; if the pad refused the PIN, the pad itself is
     * returned.
     */
    private static Activity main() {
        return Flows.pin(Flows.signedIn(), "123456");
    }

    private static <T extends Fragment> T fragment(Activity a, Class<T> cls) {
        return fragment(((FragmentActivity) a).getSupportFragmentManager(), cls);
    }

    /**
     * Depth-first search: each fragment at this level is checked, and a fragment that does not
     * match has its child fragments searched before the next sibling. The first match in that
     * order wins, and null means no fragment of that class is attached anywhere.
     */
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            T t = cls.isInstance(f) ? cls.cast(f) : fragment(f.getChildFragmentManager(), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** The deals tab of the main screen, on its sub-tab (0 all, 1 promo, 2 my deals, 3 search). */
    private static void dealsTab(Activity main, int tab) {
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(1);
        // Gives the main pager time to bring up the deals page, so that its inner deal pager can
        // be found by id on the next line.
        Host.run(300);
        ((ViewPager) main.findViewById(R.id.deal_viewpager)).setCurrentItem(tab);
        // Leaves time for the chosen sub-tab to load its list before callers read its views.
        Host.run(1500);
    }

    /**
     * Waits up to 5 s for a screen of class cls to be in front. If none comes, the assertion fails
     * with the current screen and all of its texts as the message.
     */
    private static Activity until(Class<? extends Activity> cls) {
        Activity a = Host.runUntil(() -> cls.isInstance(Host.current), 5000);
        assertTrue(a + "\n" + Host.texts(a), cls.isInstance(a));
        // The screen returned is the one Host.run reports after a further 1.5 s, which gives the
        // new screen time to load its data.
        return Host.run(1500);
    }

    private static Activity category(Activity main, int position) {
        dealsTab(main, 0);
        GridView grid = fragment(main, AllDealFragment.class).getView().findViewById(R.id.deal_category_gridview);
        // The view is null and the position is also passed as the row id, so the grid's listener
        // must work from the position alone.
        grid.performItemClick(null, position, position);
        return until(ListDealActivity.class);
    }

    /**
     * android.R.id.button1 is the positive button of a platform dialog, so this confirms the
     * latest dialog once it is showing.
     */
    private static void yes() {
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /**
     * With a condition that never holds, such as () -> false, this waits the full 5 s and then
     * reads whatever toast came last.
     */
    private static String toast(BooleanSupplier cond) {
        Host.runUntil(cond, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Plays the QR scanner HomeFragment starts: its result as MainActivity.onActivityResult gets it. */
    private static void scan(Activity main, String text) {
        // Host.current is set so that the scan's result and any screen it opens are taken as
        // coming from main.
        Host.current = main;
        main.findViewById(R.id.barcode_layout).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).getNextStartedActivity(); // the scanner's own screen is not run here
        // Delivers the scanner's result by hand: RESULT_OK with the text under SCAN_RESULT,
        // answering the intent the barcode tap started for result.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    /**
     * Finishes the screen in front and points Host.current at `to` without running any lifecycle
     * calls on it.
     */
    private static void back(Activity to) {
        Host.current.finish();
        Host.current = to;
    }

    private static Member budi() {
        return Backend.current().member("1");
    }

    /** Budi finds a drink in the deals, keeps it in his wishlist, buys two with his balance (points and reward credited),
     *  sees it under my deals, and redeems it by scanning its code; a second scan of the same code is refused. */
    @Test
    public void memberBuysAndRedeemsADeal() throws Exception {
        // From here on, the member is the one with id "1" in the current backend, read through
        // budi().
        Activity main = main();
        Activity list = category(main, 1);
        assertTrue(Host.texts(list).contains("Kopi Susu Gula Aren"));
        list.findViewById(R.id.deal_container_linearlayout).performClick();
        Activity detail = until(DealDetailActivity.class);
        // The detail shows a stock of 50 before the purchase.
        assertTrue(Host.texts(detail).contains("Tersedia (50)"));
        detail.findViewById(R.id.deal_add_wishlist).performClick();
        // The toast is read only once the backend's wishlist has an entry, so the text belongs to
        // the save.
        assertEquals("Wishlist Berhasil Disimpan", toast(() -> !budi().list("wishlist").isEmpty()));
        assertEquals("D1", budi().list("wishlist").get(0).getString("deal_id"));

        detail.findViewById(R.id.pay_btn).performClick();
        Activity pay = until(DealPayActivity.class);
        // One tap raises the quantity from 1 to 2.
        pay.findViewById(R.id.layout_add_qty).performClick();
        ((EditText) pay.findViewById(R.id.edtNote)).setText("untuk kantor");
        pay.findViewById(R.id.pay_btn).performClick();
        yes();
        Flows.pin(pay, "123456");
        // The assertion's message is the latest toast, so a refused payment shows its reason if
        // the pay screen does not finish within 5 s.
        assertTrue(toast(pay::isFinishing), Host.runUntil(pay::isFinishing, 5000).isFinishing());
        JSONObject t = budi().list("transaction").get(0);
        String code = t.getString("code");
        // The success toast ends with the new transaction's code, taken from the newest
        // transaction record.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(code));
        assertEquals(1450000, budi().balance, 0);
        assertEquals(25000 + 5000, budi().reward, 0); // 10% of 50,000 at Kopi Nusantara
        assertEquals(1200 + 20, budi().point);
        assertEquals("untuk kantor", t.getString("note"));
        // Stock in the seed drops from 50 to 48 after buying two.
        assertEquals(48, Backend.current().seed.getJSONArray("deals").getJSONObject(0).getInt("stock"));
        // Hands the pay screen's result back to the detail screen by hand, so the detail reloads
        // and shows the new stock.
        shadowOf(detail).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertTrue(Host.texts(detail).contains("Tersedia (48)"));

        back(main);
        dealsTab(main, 2);
        fragment(main, MyDealNotUsedFragment.class).getView().findViewById(R.id.deal_container_linearlayout).performClick();
        Activity tx = until(TransactionDetailActivity.class);
        // The member's unused deals list opens this transaction with the not-yet-used status.
        assertTrue(Host.texts(tx), Host.texts(tx).contains("Kode transaksi : " + code) && Host.texts(tx).contains("BELUM TERPAKAI"));

        back(main);
        // A QR text of "deal_" followed by a transaction code leads to the redeem screen for that
        // code.
        scan(main, "deal_" + code);
        Activity redeem = until(DealReedemActivity.class);
        assertTrue(Host.texts(redeem).contains("Kode transaksi : " + code));
        redeem.findViewById(R.id.reedem_layout).performClick();
        yes();
        Flows.pin(redeem, "123456");
        // Redeeming brings up a fresh main screen. Flows.main waits for one newer than main, and
        // the pad may still stand in front of it.
        Activity home = Flows.main(main, 5000);
        assertEquals("Status Transaksi Sukses", ShadowToast.getTextOfLatestToast());
        // t was fetched before the redeem, so this reads the redeem status through that same
        // object.
        assertEquals("approved", t.getJSONArray("deals").getJSONObject(0).getString("redeem_status"));
        dealsTab(home, 2);
        ((ViewPager) home.findViewById(R.id.mydeal_viewpager)).setCurrentItem(1);
        Host.run(1500);
        assertEquals(1, ((RecyclerView) fragment(home, MyDealUsedFragment.class).getView().findViewById(R.id.listdeal_recyclerview)).getAdapter().getItemCount());
        Backend.Handler deals = Backend.current().handler("MemberGetDeals");
        // Keeps the original handler and answers each MemberGetDeals call through it after a 1 s
        // delay, so the page can be shown again while a reply is still on its way.
        Backend.current().on("MemberGetDeals", r -> { Thread.sleep(1000); return deals.handle(r); });
        ViewPager mine = home.findViewById(R.id.mydeal_viewpager);
        for (int i = 0; i < 2; i++) { // shown again while its list is on its way: the list is loaded once
            mine.setCurrentItem(0);
            mine.setCurrentItem(1);
            Host.run(300);
        }
        // Long enough for every delayed reply to arrive; the count must still be 1, so replies
        // that arrive late do not add rows twice.
        Host.run(2500);
        assertEquals(1, ((RecyclerView) fragment(home, MyDealUsedFragment.class).getView().findViewById(R.id.listdeal_recyclerview)).getAdapter().getItemCount());

        scan(home, "deal_" + code);
        redeem = until(DealReedemActivity.class);
        redeem.findViewById(R.id.reedem_layout).performClick();
        yes();
        Flows.pin(redeem, "123456");
        // toast(() -> false) waits the full 5 s, then the second redeem of the same code must be
        // refused.
        assertEquals("Deal sudah digunakan", toast(() -> false));
    }

    /** The wishlist from the drawer opens the deal; its links open the redeem places, full image, QR, merchant and a share
     *  text; "Hapus" on the wishlist removes the deal there and in the backend. A bought deal without a redeem expiry
     *  links from its transaction to its merchant's redeem places. */
    @Test
    public void wishlistAndDealLinks() throws Exception {
        Activity main = main();
        // Puts deal D2 in the wishlist directly in the backend, stamped with the backend's current
        // time.
        budi().list("wishlist").add(new JSONObject().put("deal_id", "D2").put("date", Backend.now()));
        ExpandableListView menu = main.findViewById(R.id.main_menu_expandble);
        // Clicks the drawer group whose model id is "7", which opens the wishlist; no other group
        // is clicked.
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
            if (((MenuNavigationModel) menu.getExpandableListAdapter().getGroup(i)).getId().equals("7")) menu.performItemClick(null, i, i);
        Activity wish = until(WishlistActivity.class);
        assertTrue(Host.texts(wish).contains("Paket Sarapan"));
        wish.findViewById(R.id.deal_textview).performClick();
        Activity detail = until(DealDetailActivity.class);
        detail.findViewById(R.id.redeem_place_layout).performClick();
        assertTrue(Host.texts(until(RedeemPlaceActivity.class)).contains("Jumlah lokasi : 1\nKopi Nusantara Kemang"));
        back(detail);
        detail.findViewById(R.id.deal_imageview).performClick();
        assertEquals("Paket Sarapan", until(DealImageActivity.class).getIntent().getStringExtra("deal_title"));
        back(detail);
        detail.findViewById(R.id.qrdeal_imageview).performClick();
        // The QR screen gets the backend's image URL for this deal.
        assertEquals(Backend.URL + "/qr/product_D2.png", until(MyQRCodeActivity.class).getIntent().getStringExtra("img_barcode"));
        back(detail);
        detail.findViewById(R.id.merchant_textview).performClick();
        assertTrue(Host.texts(until(MerchantActivity.class)).contains("Kopi Nusantara"));
        back(detail);
        detail.findViewById(R.id.imgShare).performClick();
        // The share tap only starts an intent; its text must carry the deal's link on the backend
        // URL.
        assertTrue(shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(Backend.URL + "/deal?deal_id=D2"));

        back(wish);
        wish.findViewById(R.id.delete_wishlist_layout).performClick();
        yes();
        // Deleting brings up a new WishlistActivity. The wait is for one that is not `wish`, so
        // the old screen cannot satisfy it.
        Activity again = Host.runUntil(() -> Host.current != wish && Host.current instanceof WishlistActivity, 5000);
        assertTrue(budi().list("wishlist").isEmpty());
        // Leaves time for the new screen to load its now empty list before its texts are read.
        Host.run(1500);
        assertFalse(Host.texts(again).contains("Paket Sarapan"));

        back(main);
        // Buys deal D6 straight through the API, paid from balance, so it shows under my deals
        // without the pay screen.
        HistoryTest.post(main, "1", "TransactionDeal", "deal_id", "D6", "qty", "1", "payment_type", "BALANCE", "pin_code", "123456");
        dealsTab(main, 2);
        fragment(main, MyDealNotUsedFragment.class).getView().findViewById(R.id.deal_container_linearlayout).performClick();
        until(TransactionDetailActivity.class).findViewById(R.id.redeem_place_layout).performClick();
        assertTrue(Host.texts(until(RedeemPlaceActivity.class)).contains("Jumlah lokasi : 1\nSinema Ria Thamrin"));
    }

    /** Promo lists the running promos, search finds deals and merchant branches by keyword, a category list narrows by
     *  keyword, and a deal out of stock shows so and cannot be bought. */
    @Test
    public void promoSearchAndStock() throws Exception {
        Activity main = main();
        dealsTab(main, 1);
        // Two promos are listed on the promo sub-tab.
        assertEquals(2, ((RecyclerView) fragment(main, PromoDealFragment.class).getView().findViewById(R.id.listdeal_recyclerview)).getAdapter().getItemCount());
        dealsTab(main, 3);
        EditText q = fragment(main, SearchDealFragment.class).getView().findViewById(R.id.search_edittext);
        q.setText("kopi");
        // The search runs from the keyboard's search action, not from a button.
        q.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Activity found = until(SearchResultActivity.class);
        // The keyword "kopi" finds two deals on the first page of the results.
        assertEquals(2, ((RecyclerView) fragment(found, DealSearchFragment.class).getView().findViewById(R.id.listdeal_recyclerview)).getAdapter().getItemCount());
        ((ViewPager) found.findViewById(R.id.search_viewpager)).setCurrentItem(1);
        Host.run(1500);
        assertTrue(Host.texts(found), Host.texts(found).contains("Kopi Nusantara Kemang") && Host.texts(found).contains("Kopi Nusantara Dago"));

        back(main);
        Activity list = category(main, 2);
        EditText k = list.findViewById(R.id.search_edittext);
        k.setText("popcorn");
        k.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.run(1500);
        RecyclerView rows = list.findViewById(R.id.listdeal_recyclerview);
        // The category list narrowed by "popcorn" keeps a single row, which shows as out of stock.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(Host.texts(list), Host.texts(list).contains("Popcorn Besar") && Host.texts(list).contains("Stok habis"));
        list.findViewById(R.id.deal_container_linearlayout).performClick();
        Activity detail = until(DealDetailActivity.class);
        // A deal out of stock hides the pay button, so it cannot be bought from the detail.
        assertFalse(detail.findViewById(R.id.pay_btn).isShown());
    }

    /**
     * Clears earlier toasts first, so the text returned comes only from this click.
     */
    private static String tap(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The pay screen keeps the quantity within 1..stock and checks balance, reward or both before the PIN; a wrong PIN
     *  stays on the pad; paid with both, the balance and reward parts are taken and the merchant's reward credited. */
    @Test
    public void payChecksFundsAndPin() throws Exception {
        Activity main = main();
        // The balance is set to 100,000 so that the quantity and reward cases below cross it.
        budi().balance = 100000;
        Activity list = category(main, 2);
        list.findViewById(R.id.deal_container_linearlayout).performClick();
        Activity detail = until(DealDetailActivity.class);
        detail.findViewById(R.id.pay_btn).performClick();
        Activity pay = until(DealPayActivity.class);
        // At the minimum quantity of 1, removing is refused with a toast.
        assertEquals("Stok minimal 1", tap(pay, R.id.layout_remove_qty));
        // The seed stock of this deal is 3, so four taps go 1 to 2 to 3 and then stay at 3.
        for (int i = 0; i < 4; i++) pay.findViewById(R.id.layout_add_qty).performClick();
        assertEquals("3", ((TextView) pay.findViewById(R.id.qty_textview)).getText().toString());
        assertEquals("Maaf, saldo tidak mencukupi", tap(pay, R.id.pay_btn));
        Spinner type = pay.findViewById(R.id.payment_option_spinner);
        // Spinner position 1 pays from reward only, and position 2 (below) pays from both, which
        // is stored as BOTH.
        type.setSelection(1);
        Host.run(300);
        assertEquals("Maaf, reward tidak mencukupi", tap(pay, R.id.pay_btn));
        type.setSelection(2);
        Host.run(300);
        EditText reward = pay.findViewById(R.id.reward_use);
        // The checks run in order: an empty reward field, then zero, then more than the reward
        // held, then a balance too small for the rest.
        assertEquals("Jumlah Reward Harus Diisi", tap(pay, R.id.pay_btn));
        reward.setText("0");
        assertEquals("Nominal pembayaran harus lebih besar dari nol", tap(pay, R.id.pay_btn));
        reward.setText("30000");
        // 30,000 is more than the member's 25,000 reward, so it is refused.
        assertEquals("Maaf, reward tidak mencukupi", tap(pay, R.id.pay_btn));
        reward.setText("20000");
        // At quantity 3, the 20,000 from reward leaves more to pay from balance than the 100,000
        // held, so it is refused.
        assertEquals("Maaf, saldo reward tidak mencukupi", tap(pay, R.id.pay_btn));
        // No refused attempt left a transaction behind.
        assertTrue(budi().list("transaction").isEmpty());

        // Quantity 3 goes down to 2, so the 20,000 from reward plus 80,000 from balance now fits.
        pay.findViewById(R.id.layout_remove_qty).performClick();
        pay.findViewById(R.id.pay_btn).performClick();
        yes();
        // The wrong PIN keeps the pad open and shows an error toast, and Flows.pin returns the pad
        // itself.
        Activity pad = Flows.pin(pay, "111111");
        assertTrue(pad instanceof SecurityCodeActivity);
        assertEquals("PIN yang Anda masukkan salah", ShadowToast.getTextOfLatestToast());
        // The same pad is still in front and not finishing, so the correct PIN is typed on it.
        Flows.pin(pay, "123456");
        Host.runUntil(pay::isFinishing, 5000);
        JSONObject t = budi().list("transaction").get(0);
        assertEquals("BOTH", t.getString("payment_type"));
        assertEquals("20000", t.getString("reward_use"));
        // 100,000 − 80,000 = 20,000 left in the balance.
        assertEquals(20000, budi().balance, 0);
        assertEquals(25000 - 20000 + 4000, budi().reward, 0); // 5% of the 80,000 paid from balance at Sinema Ria
        assertEquals(1200 + 50, budi().point);
        // The seed stock of this deal goes from 3 to 1 after buying two.
        assertEquals(1, Backend.current().seed.getJSONArray("deals").getJSONObject(2).getInt("stock"));
    }

    /** Scans that are no bought deal are refused with the server's or the app's message; a session over (2399) while
     *  loading the deal categories signs the member out to the login screen. */
    @Test
    public void badScansAndSessionOver() throws Exception {
        Activity main = main();
        scan(main, "deal_TRX9999");
        // The server's refusal comes back asynchronously, so this waits until that exact text is
        // the latest toast.
        assertEquals("Transaksi tidak ditemukan", toast(() -> "Transaksi tidak ditemukan".equals(ShadowToast.getTextOfLatestToast())));
        scan(main, "kupon_1");
        // An unknown prefix is refused at once, without a reply to wait for, and the main screen
        // stays in front.
        assertEquals("Maaf, QR Code tidak dikenal", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.current instanceof MainActivity);

        // Clearing the backend's sessions makes the next request fail with the session-over reply.
        Backend.current().sessions.clear();
        dealsTab(main, 0);
        // Loading the deals' categories must send the app to the login screen within 8 s.
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 8000) instanceof LoginActivity);
    }
}
