/*
 * Robolectric tests that drive the home screen against the backend reached through
 * Backend.current(). Each test first seeds or changes that backend, then signs a member in through
 * unlocked, which also stores the promo popup in the popup field. The tests click views and wait
 * with Host.runUntil until the expected screen or text appears. The helpers openMenu, titles and
 * newsTab reach the drawer's menu and the news tab's list. Started screens are checked through the
 * shadow's queue of started intents, and each getNextStartedActivity call takes one intent off
 * that queue.
 */
package com.dorlavik.dorlavik;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.google.zxing.integration.android.IntentIntegrator;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Backend;
import backend.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Maps a digit to its keypad view: PADS[d] is the pad for digit d, so the PIN "123456" taps
     * PADS[1] through PADS[6] in turn.
     */
    static final int[] PADS = {R.id.pad_0_linearlayout, R.id.pad_1_linearlayout, R.id.pad_2_linearlayout, R.id.pad_3_linearlayout,
            R.id.pad_4_linearlayout, R.id.pad_5_linearlayout, R.id.pad_6_linearlayout, R.id.pad_7_linearlayout,
            R.id.pad_8_linearlayout, R.id.pad_9_linearlayout};
    /**
     * The promo popup screen that the last unlocked call saw. It is only set inside unlocked, so a
     * test must call unlocked before it clicks anything on the popup.
     */
    Activity popup;

    /** Budi signs in, unlocks with his PIN, closes the promo popup and sees his account; the shortcuts, the drawer's
     *  entries (with the unread count), the information pages and the news each open their screens; he logs out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memberSeesAccountAndReachesEveryPart() throws Exception {
        Activity login = Flows.toLogin();
        Backend b = Backend.current();
        // Two notifications for member 1 are queued before sign-in, and the drawer's first title
        // later counts them as "Notifikasi (2)".
        b.notify(b.member("1"), "Promo", "Promo baru", "Home", null);
        b.notify(b.member("1"), "Reward", "Reward masuk", "Home", null);
        Activity main = unlocked(login, "budi@example.com", "rahasia1", "123456");
        // Tapping the popup image finishes the popup and stores false under "show_popup" in Hawk;
        // the next two lines check both effects.
        popup.findViewById(R.id.popup_imageview).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(false, Hawk.get("show_popup"));
        // The balance is loaded after the screen opens, so the test waits for it before reading
        // the other texts in a single snapshot.
        Host.runUntil(() -> Host.texts(main).contains("Rp 1,500,000"), 10000);
        String home = Host.texts(main);
        for (String s : new String[]{"Budi Santoso", "Terverifikasi", "Basic", "Rp 1,500,000", "25,000", "Scan QR Code", "QR Codeku"})
            assertTrue(home, home.contains(s));
        // The screenshot is why this test runs in NATIVE graphics mode.
        Host.screenshot(main, new File("target/home.png"));

        // tiles and opened are parallel arrays: tapping tile i must start the class named by
        // opened[i]. A tile that starts nothing makes getNextStartedActivity return null, and the
        // assertion then fails.
        int[] tiles = {R.id.profile_imageview, R.id.membership_group, R.id.topup_layout, R.id.barcode_layout};
        String[] opened = {"ProfileActivity", "group.MembershipGroupActivity", "TopupActivity", "CaptureActivityPortrait"};
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            assertEquals("com.dorlavik.dorlavik." + opened[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The reward tile does not start a screen. It moves the pager to page 2 and writes "1" to
        // the set_index key of the history_fragment_view_index preferences.
        main.findViewById(R.id.reward_layout).performClick();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals("1", main.getSharedPreferences("history_fragment_view_index", 0).getString("set_index", ""));
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
        // Runs from pager page 0, which the line above restores after the reward tile moved it.
        // This tile's screen is awaited as Host.current rather than read from the intent queue.
        main.findViewById(R.id.qrcode_layout).performClick();
        Activity qr = Host.runUntil(() -> Host.current instanceof MyQRCodeActivity, 5000);
        // Element 6 of the stored user data is the member's QR image address, built from
        // Backend.URL.
        assertEquals(Backend.URL + "/qr/member_B0D1SANT0.png", new Helper(qr).getUserData()[6]);
        Host.runUntil(() -> ((android.widget.ImageView) qr.findViewById(R.id.qrcode_imageview)).getDrawable() != null, 10000);

        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        main.findViewById(R.id.fab).performClick();

        // Group positions 0 to 6 are checked against opens in the loop below. Position 9 (Bagikan)
        // starts a chooser, position 7 opens the page list, and position 8 (Keluar) is left to the
        // end because it signs the member out.
        ExpandableListView menu = openMenu(main);
        assertEquals("Notifikasi (2), Merchant, Transfer Saldo, Tarik Saldo, Poin saya, Wishlist, Pengaturan Akun, Dorlavik, Keluar, Bagikan",
                titles(menu));
        String[] opens = {"history.NotificationListActivity", "merchant.MerchantListActivity", "TransferBalanceActivity",
                "WithdrawActivity", "point.PointActivity", "deal.WishlistActivity", "ProfileActivity"};
        for (int i = 0; i < opens.length; i++) {
            menu.performItemClick(null, i, i);
            assertEquals("com.dorlavik.dorlavik." + opens[i], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performItemClick(null, 9, 9);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        menu.performItemClick(null, 7, 7);
        // Host.runUntil's return value is used as the screen that satisfied the condition.
        Activity pages = Host.runUntil(() -> Host.current instanceof PageActivity, 5000);
        ListView posts = pages.findViewById(R.id.page_listview);
        Host.runUntil(() -> posts.getAdapter() != null, 10000);
        // The seeded data has three pages, and the second one (position 1) is the one titled "Cara
        // Isi Saldo".
        assertEquals(3, posts.getAdapter().getCount());
        posts.performItemClick(null, 1, 1);
        Activity page = Host.runUntil(() -> Host.current instanceof ViewerActivity, 5000);
        assertTrue(Host.texts(page), Host.texts(page).contains("Cara Isi Saldo"));

        // Twelve news items come from the seeded articles, which is fewer than the twenty-per-page
        // limit the third test exercises.
        RecyclerView news = newsTab(main);
        assertEquals(12, news.getAdapter().getItemCount());
        news.getChildAt(0).performClick();
        // Requiring a screen different from page ensures the wait ends on the new viewer, not on
        // the earlier ViewerActivity.
        Activity viewer = Host.runUntil(() -> Host.current instanceof ViewerActivity && Host.current != page, 5000);
        assertTrue(Host.texts(viewer), Host.texts(viewer).contains("Promo akhir pekan\nDetail Deal"));
        viewer.findViewById(R.id.redirect_button).performClick();
        Activity deal = Host.runUntil(() -> Host.current instanceof DealDetailActivity, 10000);
        // The first article's redirect button opens the deal screen with deal id D1.
        assertEquals("D1", deal.getIntent().getStringExtra("deal_id"));
        news.getChildAt(1).performClick();
        Activity merchantNews = Host.runUntil(() -> Host.current instanceof ViewerActivity && Host.current != viewer, 5000);
        assertTrue(Host.texts(merchantNews), Host.texts(merchantNews).contains("Detail Merchant"));
        merchantNews.findViewById(R.id.redirect_button).performClick();
        // The merchant redirect is only checked through its started intent, including its
        // merchant_id extra.
        assertEquals("M1", shadowOf(merchantNews).getNextStartedActivity().getStringExtra("merchant_id"));

        // Position 8 is Keluar; it asks for confirmation, and the dialog's positive button
        // confirms the logout.
        openMenu(main).performItemClick(null, 8, 8);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 10000) instanceof LoginActivity);
        // After logout, Helper's user data reads as null.
        assertNull(new Helper(main).getUserData());
    }

    /** App info turns off transfer, withdraw, points, merchant pay and sharing: the home and the drawer leave them out.
     *  Siti, not yet verified, gets the verification entry; once her KYC is pending the refreshed profile makes it
     *  say so. Her popup opens its deal; an unknown scanned code is refused. */
    @Test
    public void flagsShapeHomeAndMenuAndPopupOpensItsDeal() throws Exception {
        Flows.toLogin();
        Backend b = Backend.current();
        // Each flag is stored as the string "0" or "false". The next lines expect these to hide
        // transfer, withdraw, points, merchant pay QR and sharing from both the home screen and
        // the drawer.
        b.seed.getJSONObject("app_info").put("have_member_balance_transfer", "0").put("have_member_withdraw", "0")
                .put("have_point", "0").put("have_merchant_pay_qr", "0").put("request_publish", "false").put("org_type", "MO");
        // A CMS popup whose tap target is DealDetail with value D2; the test later asserts that
        // this deal opens.
        b.seed.put("cms_popup", new JSONObject().put("image_url", Backend.URL + "/img/p.png").put("activity", "DealDetail").put("activity_value", "D2"));
        // The seed is changed after toLogin, so the splash screen is launched again and the test
        // waits up to 30 seconds for the login screen it leads to.
        Host.launch(SplashActivity.class, null);
        MainActivity main = (MainActivity) unlocked(Host.runUntil(() -> Host.current instanceof LoginActivity, 30000), "siti@example.com", "rahasia2", "654321");
        popup.findViewById(R.id.popup_imageview).performClick();
        Activity deal = Host.runUntil(() -> Host.current instanceof DealDetailActivity, 10000);
        assertEquals("D2", deal.getIntent().getStringExtra("deal_id"));

        Host.runUntil(() -> Host.texts(main).contains("Rp 250,000"), 10000);
        // The four views are hidden: the two QR tiles and the reward text by the flags, and the
        // verified badge because this member is not verified.
        for (int id : new int[]{R.id.qrcode_layout, R.id.barcode_layout, R.id.reward_textview, R.id.verified_linearlayout})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        ExpandableListView menu = openMenu(main);
        // Only seven groups remain. "Verifikasi akun" sits at position 2, which the two clicks
        // below rely on.
        assertEquals("Notifikasi (0), Merchant, Verifikasi akun, Wishlist, Pengaturan Akun, Dorlavik, Keluar", titles(menu));
        menu.performItemClick(null, 2, 2);
        assertEquals(com.dorlavik.dorlavik.verification.Step1VerificationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The KYC status changes only on the backend. Reopening the menu and waiting until element
        // 7 of the stored user data reads PENDING shows the app has picked up the change before
        // the same entry is tapped again.
        b.member("2").status_kyc = "PENDING";
        menu = openMenu(main);
        Host.runUntil(() -> "PENDING".equals(new Helper(main).getUserData()[7]), 10000);
        menu.performItemClick(null, 2, 2);
        assertEquals("Aplikasi verifikasi anda masih dalam antrian review oleh admin", ShadowToast.getTextOfLatestToast());
        // A pending verification shows a toast and starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Delivers a scan result directly through onActivityResult with IntentIntegrator's request
        // code; a code the app does not recognise is answered with a toast.
        main.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "kupon_123"));
        assertEquals("Maaf, QR Code tidak dikenal", ShadowToast.getTextOfLatestToast());
    }

    /** The news tab loads twenty articles at a time as the list is scrolled; once the session is over the home's
     *  profile refresh ends at the login screen with the member's data wiped. */
    @Test
    public void newsPagesByTwentyAndSessionOverEndsAtLogin() throws Exception {
        Activity login = Flows.toLogin();
        JSONArray articles = Backend.current().seed.getJSONArray("articles");
        // Adds articles 13 to 25 to the seed's 12, giving 25 in total: the first page shows 20 and
        // scrolling loads the remaining 5.
        for (int i = 13; i <= 25; i++)
            articles.put(new JSONObject().put("title", "Berita " + i).put("content", "<p>" + i + "</p>").put("action_type", "").put("action_id", ""));
        Activity main = unlocked(login, "budi@example.com", "rahasia1", "123456");
        // The popup is closed with lineClose rather than its image, so no deal screen opens over
        // the home screen.
        popup.findViewById(R.id.lineClose).performClick();
        RecyclerView news = newsTab(main);
        assertEquals(20, news.getAdapter().getItemCount());
        news.scrollBy(0, 5000);
        Host.runUntil(() -> news.getAdapter().getItemCount() == 25, 10000);
        assertEquals(25, news.getAdapter().getItemCount());

        // Clearing the backend's sessions ends this member's session. Returning to pager page 0
        // then triggers the profile refresh that sends the app to login with the "Sesi Anda telah
        // berakhir" toast.
        Backend.current().sessions.clear();
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 10000) instanceof LoginActivity);
        assertEquals("Sesi Anda telah berakhir", ShadowToast.getTextOfLatestToast());
        assertNull(new Helper(main).getUserData());
    }

    /** Signs in, enters the PIN on the lock screen MainActivity opens and hands its answer back; keeps the popup. */
    private Activity unlocked(Activity login, String user, String password, String pin) {
        // Flows.login's result is kept as the main screen. The PIN screen and the promo popup can
        // appear in either order, so the loop records each one whenever it is current and stops
        // once both have been seen.
        Activity main = Flows.login(login, user, password);
        Activity[] seen = new Activity[2];
        Host.runUntil(() -> {
            if (Host.current instanceof SecurityCodeActivity) seen[0] = Host.current;
            if (Host.current instanceof PopUpActivity) seen[1] = Host.current;
            return seen[0] != null && seen[1] != null;
        }, 15000);
        // Expects a six-digit PIN: each char minus '0' selects its pad, for example '3' selects
        // PADS[3].
        for (int i = 0; i < 6; i++) seen[0].findViewById(PADS[pin.charAt(i) - '0']).performClick();
        Host.runUntil(seen[0]::isFinishing, 10000);
        // The lock screen's result is not delivered to main by itself, so its result code and
        // intent are handed back explicitly.
        shadowOf(main).receiveResult(seen[0].getIntent(), shadowOf(seen[0]).getResultCode(), shadowOf(seen[0]).getResultIntent());
        popup = seen[1];
        return main;
    }

    static ExpandableListView openMenu(Activity main) {
        DrawerLayout drawer = main.findViewById(R.id.main_drawerlayout);
        // Closing and then reopening without animation leaves the drawer open whatever state it
        // was in; the second test reopens it to see the refreshed profile.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        return main.findViewById(R.id.main_menu_expandble);
    }

    private static String titles(ExpandableListView menu) {
        ExpandableListAdapter a = menu.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        // Joins the group titles in adapter order with ", " between them; every group must be a
        // MenuNavigationModel or the cast fails.
        for (int i = 0; i < a.getGroupCount(); i++) sb.append(i > 0 ? ", " : "").append(((MenuNavigationModel) a.getGroup(i)).getTitle());
        return sb.toString();
    }

    private static RecyclerView newsTab(Activity main) {
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(3);
        RecyclerView news = main.findViewById(R.id.listnews_recyclerview);
        // Waits for at least two child views, because the first test taps children 0 and 1.
        Host.runUntil(() -> news.getAdapter() != null && news.getChildCount() > 1, 10000);
        return news;
    }
}
