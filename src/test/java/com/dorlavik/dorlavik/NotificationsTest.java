package com.dorlavik.dorlavik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavik.dorlavik.deal.DealDetailActivity;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.history.NotificationConfirmActivity;
import com.dorlavik.dorlavik.history.NotificationListActivity;
import com.dorlavik.dorlavik.merchant.MerchantActivity;
import com.dorlavik.dorlavik.point.GiftDetailActivity;
import com.dorlavik.dorlavik.point.PointActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import backend.Backend;
import backend.Host;
import backend.Member;
import backend.Money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The back office credits Budi: the push shows in the tray, is queued and counted on the drawer; tapping it reopens
     *  the app at the balance row after the PIN; the list shows it, empties the queue and marks it read. */
    @Test
    public void pushIsShownCountedAndOpensItsPage() throws Exception {
        MainActivity main = (MainActivity) Flows.pin(Flows.signedIn(), "123456");
        Member budi = Backend.current().member("1");
        Money.adjustBalance(Backend.current(), budi, 50000, "Bonus ulang tahun");
        push(budi);
        Notification n = tray();
        assertEquals("Bonus ulang tahun", shadowOf(n).getContentText());
        assertEquals(1, new Helper(main).getTotalPushNotification());
        assertEquals("Notifikasi (1)", main.list_menu_name.get(0));

        n.contentIntent.send();
        Activity again = Flows.main(main, 5000);
        Flows.pin(again, "123456");
        Activity detail = Host.runUntil(() -> Host.current instanceof BalanceDetailActivity, 5000);
        Host.run(1500);
        assertTrue(Host.texts(detail), Host.texts(detail).contains("Bonus ulang tahun"));

        Host.current = main;
        Activity list = menu(main);
        assertEquals(0, new Helper(main).getTotalPushNotification());
        assertEquals("Notifikasi (0)", main.list_menu_name.get(0));
        assertTrue(Host.texts(list), Host.texts(list).contains("Saldo\nBonus ulang tahun"));
        assertEquals("Jumlah Point Anda : 1,200 pts", ((TextView) list.findViewById(R.id.balance_textview)).getText().toString());
        assertEquals("1", budi.list("notification").get(0).getString("is_read"));
        ((ListView) list.findViewById(R.id.history_listview)).performItemClick(null, 0, 0);
        assertEquals("notification", Host.runUntil(() -> Host.current instanceof BalanceDetailActivity && Host.current != detail, 5000)
                .getIntent().getStringExtra("type"));
    }

    /** With the app in front, a tapped push opens its page through NotificationAction, one page per group. */
    @Test
    public void tappedPushOpensItsPage() throws Exception {
        MainActivity main = (MainActivity) Flows.pin(Flows.signedIn(), "123456");
        Backend b = Backend.current();
        Member budi = b.member("1");
        JSONObject t = Money.requestManual(b, budi, "M1", 75000);
        Intent i = tap(main, budi);
        assertEquals(NotificationConfirmActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(t.getString("code") + " 75000 M1", i.getStringExtra("code") + " " + i.getStringExtra("nominal") + " " + i.getStringExtra("merchant_id"));

        String[][] pages = {{"DealDetail", "deal_id", "D2"}, {"MerchantDetail", "merchant_id", "M2"}, {"GeneralWebView", "url", Backend.URL + "/promo"}};
        Class<?>[] opens = {DealDetailActivity.class, MerchantActivity.class, ViewerActivity.class};
        for (int k = 0; k < pages.length; k++) {
            b.notify(budi, "Info", "Lihat ini", pages[k][0], new JSONObject().put(pages[k][1], pages[k][2]));
            i = tap(main, budi);
            assertEquals(opens[k].getName(), i.getComponent().getClassName());
            assertEquals(pages[k][2], i.getStringExtra(pages[k][1]));
        }

        b.notify(budi, "Hadiah", "Hadiah baru", "GiftDetail", new JSONObject().put("gift_id", "G1"));
        tap(main, budi);
        Activity gift = Host.runUntil(() -> Host.current instanceof GiftDetailActivity, 5000);
        assertEquals("G1", gift.getIntent().getStringExtra("deal_id"));
        b.notify(budi, "Poin", "Poin masuk", "PointDetail", null);
        assertEquals(PointActivity.class.getName(), tap(main, budi).getComponent().getClassName());

        b.notify(budi, "Transfer Saldo", "Anda menerima saldo", "MemberTransferDest", new JSONObject().put("ref_id", "X"));
        tap(main, budi);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.main_viewpager)).getCurrentItem());
        assertEquals("0", main.getSharedPreferences("history_fragment_view_index", 0).getString("set_index", ""));
    }

    /** A push opened by the system tray while the app was closed starts the splash with its page; after the PIN the
     *  main screen opens that page. A logout push signs the member out. */
    @Test
    public void splashOpensThePageAndLogoutPushSignsOut() throws Exception {
        Flows.signedIn();
        Host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("page", "MerchantDetail").putExtra("merchant_id", "M1"));
        Activity main = Flows.pin(Flows.main(Host.latest(MainActivity.class), 30000), "123456");
        Activity merchant = Host.runUntil(() -> Host.current instanceof MerchantActivity, 5000);
        assertEquals("M1", merchant.getIntent().getStringExtra("merchant_id"));
        assertEquals("", main.getSharedPreferences("page_push_notif", 0).getString("page", ""));

        Map<String, String> data = new HashMap<>();
        data.put("type", "logout");
        send(data);
        assertTrue(Host.runUntil(() -> Host.current instanceof LoginActivity, 5000) instanceof LoginActivity);
        assertNull(new Helper(main).getUserData());
    }

    /** The list pages by ten as it scrolls, each row once, and marks read the rows it has shown (the drawer counts the
     *  rest); rows open their screens by the same routes. */
    @Test
    public void listPagesAndRowsOpenTheirScreens() throws Exception {
        MainActivity main = (MainActivity) Flows.pin(Flows.signedIn(), "123456");
        Backend b = Backend.current();
        Member budi = b.member("1");
        b.notify(budi, "Promo", "Promo minggu ini", "GeneralWebView", new JSONObject().put("url", Backend.URL + "/promo"));
        for (int k = 1; k <= 10; k++) Money.adjustBalance(b, budi, k * 1000, "Cashback " + k);
        Money.requestManual(b, budi, "M1", 20000);
        Activity list = menu(main);
        ListView rows = list.findViewById(R.id.history_listview);
        assertEquals(10, rows.getAdapter().getCount());
        HomeTest.openMenu(main); // the drawer asks for the unread count: the two rows not served yet
        Host.runUntil(() -> main.push_notif_count == 2, 5000);
        HomeTest.openMenu(main);
        assertEquals("Notifikasi (2)", main.list_menu_name.get(0));
        rows.setSelection(9);
        Host.runUntil(() -> rows.getAdapter().getCount() == 12, 5000);
        Host.run(500);
        assertEquals(12, rows.getAdapter().getCount());
        for (JSONObject n : budi.list("notification")) assertEquals("1", n.getString("is_read"));
        HomeTest.openMenu(main); // all read: the drawer's count goes back to none
        Host.runUntil(() -> main.push_notif_count == 0, 5000);
        HomeTest.openMenu(main);
        assertEquals("Notifikasi (0)", main.list_menu_name.get(0));

        rows.performItemClick(null, 0, 0);
        assertEquals(NotificationConfirmActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        rows.performItemClick(null, 11, 11);
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + Backend.URL + "/promo", web.getAction() + " " + web.getDataString());
    }


    /** The push service delivers the last notification the backend recorded for m, with the data it carries. */
    private static void push(Member m) throws Exception {
        JSONObject n = m.list("notification").get(0), d = n.getJSONObject("data");
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> k = d.keys(); k.hasNext(); ) {
            String key = k.next();
            data.put(key, d.getString(key));
        }
        data.put("type", "notification");
        data.put("page", n.getString("page"));
        data.put("title", n.getString("title"));
        data.put("message", n.getString("message"));
        send(data);
    }

    private static void send(Map<String, String> data) {
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        Host.run(200);
    }

    private static Notification tray() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Pushes m's last notification and taps it while main is in front; returns the screen main starts. */
    private static Intent tap(MainActivity main, Member m) throws Exception {
        push(m);
        Host.current = main;
        main.onNewIntent(shadowOf(tray().contentIntent).getSavedIntent());
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the notification list from the drawer and waits for its first page. */
    private static Activity menu(MainActivity main) {
        ((ListView) main.findViewById(R.id.main_menu_listview)).performItemClick(null, 0, 0);
        Activity a = Host.runUntil(() -> Host.current instanceof NotificationListActivity, 5000);
        Host.run(1500);
        return a;
    }
}
