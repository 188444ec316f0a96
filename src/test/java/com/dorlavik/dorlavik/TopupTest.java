package com.dorlavik.dorlavik;

import android.app.Activity;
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

import backend.Backend;
import backend.Host;
import backend.Member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopupTest {
    /** Home → Isi Saldo: 50,000 by transfer to Mandiri → the pending top-up (code, bank, total) → confirmed with the
     *  sender's name → credited; the TopUp history tab shows it approved and the home screen the new balance. */
    @Test
    public void bankTransferTopupIsConfirmedAndCredited() throws Exception {
        Activity main = Flows.signedIn();
        Member budi = Backend.current().member("1");
        Activity topup = openTopup(main);
        Activity detail = request(topup, "50000", 1);
        JSONObject t = budi.list("topup").get(0);
        String texts = Host.texts(detail);
        assertTrue(texts, texts.contains(t.getString("code")) && texts.contains("Mandiri") && texts.contains("1310012345678")
                && texts.contains("Rp " + String.format("%,d", 50000 + t.getInt("digit_random"))));
        detail.findViewById(R.id.btn_confirm_topup).performClick();
        Activity confirm = Host.runUntil(() -> Host.current instanceof ConfirmTopupActivity
                && ((Spinner) Host.current.findViewById(R.id.listbank_spinner)).getAdapter() != null, 10000);
        ((EditText) confirm.findViewById(R.id.account_holder_edittext)).setText("Budi Santoso");
        confirm.findViewById(R.id.send_btn).performClick();
        yes();
        Host.runUntil(confirm::isFinishing, 10000);
        assertEquals("approved", t.getString("status_confirm"));
        assertEquals("2", t.getString("confirm_bank_id"));
        assertEquals("Budi Santoso", t.getString("payment_from"));
        assertEquals(1550000, budi.balance, 0.001);

        back(back(back(confirm, detail), topup), main);
        Host.runUntil(() -> historyRows(main) > 0, 5000);
        String tab = texts(history(main).getView());
        assertTrue(tab, tab.contains(t.getString("code")) && tab.contains("approved"));
        ((ViewPager) main.findViewById(R.id.main_viewpager)).setCurrentItem(0);
        Host.runUntil(() -> ((TextView) main.findViewById(R.id.balance_textview)).getText().toString().contains("1,550,000"), 5000);
        assertTrue(((TextView) main.findViewById(R.id.balance_textview)).getText().toString().contains("1,550,000"));
    }

    static Activity openTopup(Activity main) {
        main.findViewById(R.id.topup_layout).performClick();
        return Host.runUntil(() -> Host.current instanceof TopupActivity
                && ((Spinner) Host.current.findViewById(R.id.listbank_spinner)).getAdapter() != null, 10000);
    }

    static Activity request(Activity topup, String amount, int bank) {
        ((Spinner) topup.findViewById(R.id.listbank_spinner)).setSelection(bank);
        Host.run(300);
        ((EditText) topup.findViewById(R.id.amount_edittext)).setText(amount);
        topup.findViewById(R.id.continue_btn).performClick();
        return Host.runUntil(() -> Host.current instanceof TopupDetailActivity, 10000);
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static HistoryTopupFragment history(Activity main) {
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c instanceof HistoryTopupFragment) return (HistoryTopupFragment) c;
        return null;
    }

    static int historyRows(Activity main) {
        HistoryTopupFragment h = history(main);
        ListView lv = h == null || h.getView() == null ? null : (ListView) h.getView().findViewById(R.id.history_listview);
        return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The child screen has finished: its result goes back to the screen that started it. */
    static Activity back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.current = parent;
        return Host.run(500);
    }
}
