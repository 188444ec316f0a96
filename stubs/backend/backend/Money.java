// Replacement of the app's backend server (money: banks, top-up, withdraw, transfer, deals, merchants, payments, gifts, points, histories).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class Money {
    static void register(Backend b) {
        on(b, "GetBank", r -> { r.session(); return new JSONObject().put("bank", arr(b, "banks")); });
        on(b, "GetBankList", r -> { r.session(); return new JSONObject().put("bank", arr(b, "banks")); });
        on(b, "CheckRequestTopup", r -> requestTopup(b, r));
        on(b, "MemberTopUpHistory", r -> {
            Member m = r.member();
            String id = r.get("topup_id");
            if (id == null) return new JSONObject().put("topup_history", Req.page(m.list("topup"), r));
            return new JSONObject().put("topup_history", new JSONArray().put(topup(m, id)));
        });
        on(b, "CancelTopup", r -> {
            r.session();
            for (Member m : b.members) for (JSONObject t : m.list("topup"))
                if (t.getString("topup_id").equals(r.get("topup_id"))) {
                    pending(t);
                    t.put("status_confirm", "cancel").put("reason", "Dibatalkan oleh member");
                    r.message = "Top up dibatalkan";
                    return null;
                }
            throw new Fail("1", "Top up tidak ditemukan");
        });
        on(b, "MemberTopupConfirm", r -> {
            Member m = r.member();
            JSONObject t = topup(m, r.get("topup_id"));
            pending(t);
            if (t.getString("is_online_payment").equals("1")) throw new Fail("1", "Top up ini dibayar secara online");
            double nominal = t.getDouble("nominal");
            t.put("payment_from", r.get("account_holder", "")).put("detail", r.get("detail", "")).put("sender_bank", r.get("sender_bank", ""))
                    .put("confirm_bank_id", r.get("bank_id", ""))
                    .put("status_confirm", "approved").put("nominal_real", num(nominal));
            balance(b, m, nominal, "Top Up", "Top up saldo " + t.getString("code"), t.getString("code"), "");
            b.notify(m, "Top Up Berhasil", "Top up " + t.getString("code") + " sebesar " + num(nominal) + " telah ditambahkan ke saldo anda",
                    "Topup", new JSONObject().put("topup_id", t.getString("topup_id")));
            return null;
        });
        on(b, "GetPaymentMethod", r -> { r.member(); return new JSONObject().put("payment_vendor", arr(b, "payment_methods")); });
        on(b, "CheckOutTopup", r -> {
            Member m = r.member();
            JSONObject t = topup(m, r.get("topup_id"));
            pending(t);
            if (!t.getString("is_online_payment").equals("1")) throw new Fail("1", "Top up ini bukan pembayaran online");
            String pg = r.get("pg_type", "");
            t.put("pg_type", pg);
            JSONObject service = new JSONObject(r.get("payment_data", "{}"));
            JSONObject d = new JSONObject().put("redirect_url", "").put("token", "").put("error_messages", "").put("client_key", "");
            if (pg.equalsIgnoreCase("midtrans")) return d.put("token", "MT-" + t.getString("code") + "-" + System.currentTimeMillis())
                    .put("client_key", service.optString("client_key", "SB-Mid-client-local"));
            return d.put("redirect_url", Backend.URL + "/pg/" + pg.toLowerCase() + "?topup_id=" + t.getString("topup_id")
                    + "&amount=" + t.getString("nominal_total") + "&service=" + service.optString("vendor"));
        });

        on(b, "MemberWithdraw", r -> {
            Member m = r.member();
            pin(m, r);
            double nominal = amount(r.get("nominal"));
            if (nominal < app(b).optDouble("min_withdraw", 0)) throw new Fail("1", "Nominal tarik saldo kurang dari batas minimal");
            if (nominal > m.balance) throw new Fail("2402", "Maaf saldo tidak mencukupi");
            if (r.get("bank", "").isEmpty() || r.get("account_number", "").isEmpty() || r.get("account_holder", "").isEmpty())
                throw new Fail("1", "Data rekening harus diisi lengkap");
            String code = b.nextId("WD");
            m.list("withdraw").add(0, new JSONObject().put("member_withdraw_id", code).put("code", code).put("date", Backend.now())
                    .put("amount", num(nominal)).put("amount_transfered", "0").put("status_process", "pending").put("is_paid", "0")
                    .put("reason", "").put("bank", r.get("bank")).put("bank_account", r.get("account_number"))
                    .put("bank_holder", r.get("account_holder")).put("note", ""));
            balance(b, m, -nominal, "Withdraw", "Tarik saldo ke " + r.get("bank") + " " + r.get("account_number"), code, "");
            b.notify(m, "Tarik Saldo", "Permintaan tarik saldo " + code + " sedang diproses", "Withdraw",
                    new JSONObject().put("member_withdraw_code", code));
            r.message = "Permintaan tarik saldo berhasil dikirim";
            return null;
        });
        on(b, "MemberWithdrawHistory", r -> {
            Member m = r.member();
            String code = r.get("member_withdraw_code");
            if (code == null) return new JSONObject().put("withdraw_history", Req.page(m.list("withdraw"), r));
            for (JSONObject w : m.list("withdraw"))
                if (w.getString("code").equals(code)) return new JSONObject().put("withdraw_history", new JSONArray().put(w));
            throw new Fail("1", "Tarik saldo tidak ditemukan");
        });
        on(b, "MemberTransferBalance", r -> {
            Member m = r.member();
            pin(m, r);
            double nominal = amount(r.get("nominal"));
            Member to = r.get("member_dest_id") != null ? b.member(r.get("member_dest_id")) : b.memberByPhoneOrEmail(r.get("phone"));
            if (to == null) throw new Fail("2407", "Nomor tujuan belum terdaftar sebagai member");
            if (to == m) throw new Fail("1", "Tidak bisa transfer ke akun sendiri");
            if (nominal > m.balance) throw new Fail("2402", "Maaf saldo tidak mencukupi");
            String code = b.nextId("TF");
            balance(b, m, -nominal, "Transfer", "Transfer saldo ke " + to.name, code, "");
            balance(b, to, nominal, "Transfer", "Transfer saldo dari " + m.name, code, "");
            b.notify(to, "Transfer Saldo", "Anda menerima saldo " + num(nominal) + " dari " + m.name, "MemberTransferDest",
                    new JSONObject().put("ref_id", code));
            r.message = "Transfer saldo berhasil";
            return null;
        });

        on(b, "MemberBalanceHistory", r -> history(r.member(), "balance_history", r, r.get("ref_id")));
        on(b, "MemberRewardHistory", r -> history(r.member(), "reward_history", r, r.get("reward_id")));
        on(b, "MemberPointHistory", r -> history(r.member(), "point_history", r, null));
        on(b, "MemberLoyaltyPointHistory", r -> history(r.member(), "loyalty_history", r, null));
        on(b, "GetMembershipGroup", r -> {
            Member m = r.member();
            JSONObject g = b.seed.getJSONObject("membership_groups"), now = level(b, m.loyalty_point), next = null;
            JSONArray rows = new JSONArray(), levels = g.getJSONArray("levels");
            for (int i = 0; i < levels.length(); i++) {
                JSONObject l = levels.getJSONObject(i);
                if (next == null && l.getInt("point") > m.loyalty_point) next = l;
                rows.put(new JSONObject(l.toString()).put("point", l.getString("point")).put("reward_group", l.getString("reward_group"))
                        .put("is_level", l == now ? 1 : 0));
            }
            int need = next == null ? 0 : next.getInt("point") - m.loyalty_point;
            return new JSONObject().put("membership_group", rows).put("member", new JSONObject()
                    .put("loyalty_now", String.valueOf(m.loyalty_point)).put("loyalty_need", String.valueOf(need))
                    .put("loyalty_next_level", next == null ? "Anda sudah berada di level tertinggi"
                            : need + " pts lagi untuk menjadi " + next.getString("name"))
                    .put("basic_member", now == null ? "1" : "0").put("membership_group_basic", g.getString("basic"))
                    .put("membership_group", now == null ? g.getString("basic") : now.getString("name")));
        });

        on(b, "GetGift", r -> {
            r.session();
            List<JSONObject> all = new ArrayList<>();
            JSONArray gifts = arr(b, "gifts");
            for (int i = 0; i < gifts.length(); i++) {
                JSONObject g = gifts.getJSONObject(i);
                if (r.get("gift_id") == null || g.getString("gift_id").equals(r.get("gift_id"))) all.add(gift(b, g));
            }
            return new JSONObject().put("total_gift", String.valueOf(all.size())).put("gift", r.get("gift_id") != null ? new JSONArray(all) : Req.page(all, r));
        });
        on(b, "TransactionRedeemGift", r -> {
            Member m = r.member();
            pin(m, r);
            JSONObject g = find(arr(b, "gifts"), "gift_id", r.get("gift_id"));
            if (g == null) throw new Fail("1", "Hadiah tidak ditemukan");
            if (over(g.getString("expired_gift_date") + " " + g.getString("exp_time"))) throw new Fail("2406", "Hadiah sudah kadaluarsa");
            if (g.getInt("stock") < 1) throw new Fail("2405", "Maaf stok hadiah habis");
            int poin = g.getInt("poin");
            if (poin > m.point) throw new Fail("2404", "Jumlah Point tidak mencukupi");
            String code = b.nextId("GF"), merchant = g.getString("vendor_id");
            g.put("stock", g.getInt("stock") - 1);
            point(b, m, -poin, "Redeem Gift", "Tukar poin dengan " + g.getString("gift_name"), code, merchant);
            JSONObject item = new JSONObject().put("gift_id", g.getString("gift_id")).put("gift_name", g.getString("gift_name"))
                    .put("deal_name", g.getString("gift_name")).put("image_url", g.getString("image_gift")).put("file_path", g.getString("image_gift"))
                    .put("qty", "1").put("total", String.valueOf(poin)).put("total_point", String.valueOf(poin)).put("deal_otp", otp())
                    .put("redeem_status", "pending").put("exp_redeem", g.getString("exp_used_date") + " " + g.getString("exp_used_time"))
                    .put("exp_redeem_time", g.getString("exp_used_time"));
            JSONObject t = new JSONObject().put("transaction_id", code).put("code", code).put("type", "gift").put("date", Backend.now())
                    .put("payment_type", "POIN").put("total_point", String.valueOf(poin)).put("merchant_id", merchant)
                    .put("deals", new JSONArray().put(item));
            m.list("gift").add(0, t);
            b.notify(m, "Tukar Hadiah", "Penukaran " + g.getString("gift_name") + " berhasil, kode " + code, "MemberTransactionRedeemGift",
                    new JSONObject().put("transactionGift_code", code).put("transaction_code", code));
            return new JSONObject().put("transaction", view(t));
        });
        on(b, "GetTransactionRedeemGift", r -> {
            r.session();
            for (Member m : b.members) for (JSONObject t : m.list("gift"))
                if (t.getString("code").equals(r.get("code"))) return new JSONObject().put("transaction", view(t));
            throw new Fail("1", "Transaksi tidak ditemukan");
        });
        on(b, "MemberGetRedeemGift", r -> redeemed(r.member().list("gift"), r));

        registerShop(b);
    }

    /** Registers an action whose handler runs alone, so balances and stock change one request at a time. */
    static void on(Backend b, String action, Backend.Handler h) {
        b.on(action, r -> { synchronized (b) { return h.handle(r); } });
    }

    static JSONArray arr(Backend b, String key) {
        JSONArray a = b.seed.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    static JSONObject app(Backend b) {
        JSONObject a = b.seed.optJSONObject("app_info");
        return a == null ? new JSONObject() : a;
    }

    static JSONObject find(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
        return null;
    }

    /** An amount as the app parses it: "50000", "1234.5", "0". */
    static String num(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static double amount(String s) throws Fail {
        try {
            double v = Double.parseDouble(s.trim());
            if (v > 0) return v;
        } catch (Exception ignored) { }
        throw new Fail("1", "Nominal harus lebih besar dari 0");
    }

    static void pin(Member m, Req r) throws Fail {
        if (m.pin == null || !m.pin.equals(r.get("pin_code"))) throw new Fail("2511", "PIN yang Anda masukkan salah");
    }

    static boolean over(String dateTime) {
        return !dateTime.trim().isEmpty() && dateTime.trim().compareTo(Backend.now()) < 0;
    }

    static String otp() {
        return String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
    }

    // ---- top-up

    static JSONObject requestTopup(Backend b, Req r) throws Exception {
        Member m = r.member();
        for (JSONObject t : m.list("topup"))
            if (t.getString("status_confirm").equals("pending")) return new JSONObject(t.toString()).put("is_already_topup", "1")
                    .put("description", "Anda masih memiliki top up " + t.getString("code") + " yang belum selesai. Selesaikan atau batalkan top up tersebut terlebih dahulu.");
        double nominal = amount(r.get("nominal"));
        if (nominal < app(b).optDouble("min_topup", 0)) throw new Fail("1", "Nominal top up kurang dari batas minimal");
        boolean online = "1".equals(r.get("is_online_payment"));
        JSONObject bank = online ? new JSONObject() : find(arr(b, "banks"), "bank_id", r.get("bank_id"));
        if (bank == null) throw new Fail("1", "Bank tujuan tidak ditemukan");
        int digits = 0;
        while (!online && digits == 0) {
            digits = ThreadLocalRandom.current().nextInt(1, 1000);
            for (Member o : b.members) for (JSONObject t : o.list("topup"))
                if (t.getString("status_confirm").equals("pending") && t.getDouble("nominal_total") == nominal + digits) digits = 0;
        }
        String id = b.nextId("T"), code = b.nextId("TU"), now = Backend.now();
        JSONObject t = new JSONObject().put("topup_id", id).put("code", code).put("topup_code", code).put("date", now).put("created", now)
                .put("nominal", num(nominal)).put("digit_random", String.valueOf(digits)).put("nominal_total", num(nominal + digits))
                .put("nominal_real", "0").put("status_confirm", "pending").put("reason", "").put("is_online_payment", online ? "1" : "0")
                .put("wait_online_payment", "0").put("org_bank_id", bank.optString("bank_id")).put("bank", bank.optString("bank"))
                .put("bank_name", bank.optString("bank")).put("acc_no", bank.optString("account_number"))
                .put("acc_name", bank.optString("account_holder")).put("detail", "").put("payment_from", "")
                .put("description", "").put("is_already_topup", "0");
        m.list("topup").add(0, t);
        return t;
    }

    static JSONObject topup(Member m, String id) throws Exception {
        for (JSONObject t : m.list("topup")) if (t.getString("topup_id").equals(id)) return t;
        throw new Fail("1", "Top up tidak ditemukan");
    }

    static void pending(JSONObject t) throws Exception {
        if (!t.getString("status_confirm").equals("pending")) throw new Fail("1", "Top up ini sudah " + t.getString("status_confirm"));
    }

    // ---- ledgers: balance_history, reward_history, point_history, loyalty_history rows, newest first

    static JSONObject ledger(Backend b, Member m, String list, double delta, double after, String module, String description,
                             String ref, String tx, String merchant) throws Exception {
        JSONObject row = new JSONObject().put("ref_id", b.nextId("RF")).put("date", Backend.now())
                .put("saldo_in", num(Math.max(delta, 0))).put("saldo_out", num(Math.max(-delta, 0))).put("saldo_after", num(after))
                .put("description", description).put("module", module).put("type", module.toLowerCase().replace(' ', '_'))
                .put("reference_code", ref).put("transaction_code", tx).put("remark", description).put("merchant_id", merchant);
        m.list(list).add(0, row);
        return row;
    }

    static JSONObject balance(Backend b, Member m, double delta, String module, String description, String ref, String tx) throws Exception {
        m.balance = Double.parseDouble(num(m.balance + delta));
        return ledger(b, m, "balance_history", delta, m.balance, module, description, ref, tx, "");
    }

    static void reward(Backend b, Member m, double delta, String module, String description, String ref, String tx, String merchant) throws Exception {
        m.reward = Double.parseDouble(num(m.reward + delta));
        ledger(b, m, "reward_history", delta, m.reward, module, description, ref, tx, merchant);
    }

    static void point(Backend b, Member m, int delta, String module, String description, String ref, String merchant) throws Exception {
        m.point += delta;
        ledger(b, m, "point_history", delta, m.point, module, description, ref, "", merchant);
    }

    static void loyalty(Backend b, Member m, int delta, String module, String description, String ref) throws Exception {
        m.loyalty_point += delta;
        ledger(b, m, "loyalty_history", delta, m.loyalty_point, module, description, ref, "", "");
        JSONObject l = level(b, m.loyalty_point);
        m.membership_group = l == null ? b.seed.getJSONObject("membership_groups").getString("basic") : l.getString("name");
    }

    /** The highest membership level the loyalty points reach, or null for the basic group. */
    static JSONObject level(Backend b, int loyalty) throws Exception {
        JSONArray levels = b.seed.getJSONObject("membership_groups").getJSONArray("levels");
        JSONObject now = null;
        for (int i = 0; i < levels.length(); i++) if (levels.getJSONObject(i).getInt("point") <= loyalty) now = levels.getJSONObject(i);
        return now;
    }

    static JSONObject history(Member m, String list, Req r, String refId) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        String merchant = r.get("merchant_id", "");
        for (JSONObject o : m.list(list))
            if ((merchant.isEmpty() || merchant.equals(o.optString("merchant_id"))) && (refId == null || refId.isEmpty() || refId.equals(o.getString("ref_id")))) rows.add(o);
        return new JSONObject().put("balance_history", Req.page(rows, r));
    }

    /** A balance change made by the back office ("balance manual"), as tests may play it; the member is notified. */
    public static JSONObject adjustBalance(Backend b, Member m, double delta, String remark) throws Exception {
        synchronized (b) {
            JSONObject row = balance(b, m, delta, "Balance Manual", remark, b.nextId("BM"), "");
            b.notify(m, "Saldo", remark, "BalanceManualMember", new JSONObject().put("ref_id", row.getString("ref_id")));
            return row;
        }
    }

    /** A reward change at a merchant made by the back office ("Balance Manual"), as tests may play it. */
    public static void adjustReward(Backend b, Member m, String merchant, double delta, String remark) throws Exception {
        synchronized (b) { reward(b, m, delta, "Balance Manual", remark, b.nextId("BM"), "", merchant); }
    }

    /** Plays a merchant's cashier asking member m to pay amount (a manual transaction): the pending transaction,
     *  and a "TransactionManual" notification that opens NotificationConfirmActivity. Expires after
     *  app_info.timer_manual_transaction ms (default 300000). */
    public static JSONObject requestManual(Backend b, Member m, String merchantId, double amount) throws Exception {
        synchronized (b) {
            JSONObject mc = merchant(b, merchantId);
            String name = mc.getString("merchant_display_name");
            JSONObject t = transaction(b, m, b.nextId("TRX"), "manual", merchantId, "", amount, null, "", item(name, mc.getString("image_url"), amount, "pending"));
            t.put("expires", System.currentTimeMillis() + app(b).optLong("timer_manual_transaction", 300000));
            b.notify(m, "Transaksi Manual", name + " meminta pembayaran sebesar " + num(amount), "TransactionManual", new JSONObject()
                    .put("transaction_id", t.getString("transaction_id")).put("transaction_code", t.getString("code"))
                    .put("transaction_status", "PENDING").put("merchant_id", merchantId).put("merchant_branch_id", "")
                    .put("merchant_name", name).put("nominal", num(amount)));
            return t;
        }
    }

    // ---- gifts and bought items

    static JSONObject gift(Backend b, JSONObject g) throws Exception {
        JSONObject v = merchant(b, g.getString("vendor_id"));
        return new JSONObject(g.toString()).put("poin", g.getString("poin")).put("stock", g.getString("stock"))
                .put("vendor_name", v.getString("merchant_display_name")).put("name_display", v.getString("merchant_display_name"))
                .put("status", over(g.getString("expired_gift_date") + " " + g.getString("exp_time")) ? "expired" : "active");
    }

    /** A copy of a transaction with each bought item's status as of now (pending past exp_redeem → expired). */
    static JSONObject view(JSONObject t) throws Exception {
        JSONObject v = new JSONObject(t.toString());
        JSONArray items = v.getJSONArray("deals");
        for (int i = 0; i < items.length(); i++) {
            JSONObject d = items.getJSONObject(i);
            if (d.getString("redeem_status").equals("pending") && over(d.getString("exp_redeem"))) d.put("redeem_status", "expired");
        }
        return v;
    }

    static String status(JSONObject t) throws Exception {
        return view(t).getJSONArray("deals").getJSONObject(0).getString("redeem_status");
    }

    /** Bought deals or redeemed gifts with the asked redeem_status (pending / approved / expired), one page. */
    static JSONArray redeemed(List<JSONObject> list, Req r) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : list)
            if (status(t).equalsIgnoreCase(r.get("redeem_status", "pending"))) rows.add(new JSONObject().put("transaction", view(t)));
        return Req.page(rows, r);
    }

    // ---- shop

    /** Deals, wishlist, merchants and branches, purchases, merchant payments, manual transactions. */
    static void registerShop(Backend b) {
        on(b, "GetDealCategory", r -> { r.session(); return new JSONObject().put("deal_category", arr(b, "deal_categories")); });
        on(b, "GetDeals", r -> {
            Member m = r.member();
            String keyword = r.get("keyword", "").toLowerCase();
            List<JSONObject> deals = new ArrayList<>(), branches = new ArrayList<>();
            JSONArray all = arr(b, "deals");
            for (int i = 0; i < all.length(); i++) {
                JSONObject d = all.getJSONObject(i), v = deal(b, d, m);
                if (v.getString("status_deal").equals("expired")) continue;
                if (r.get("deal_category_id") != null && !r.get("deal_category_id").equals(d.getString("deal_category_id"))) continue;
                if (r.get("merchant_id") != null && !r.get("merchant_id").equals(d.getString("merchant_id"))) continue;
                if ("1".equals(r.get("is_promo")) && !"1".equals(d.optString("is_promo"))) continue;
                if (!(v.getString("deal_name") + " " + v.getString("merchant_name")).toLowerCase().contains(keyword)) continue;
                deals.add(v);
            }
            JSONArray merchants = arr(b, "merchants");
            for (int i = 0; i < merchants.length(); i++) {
                JSONArray bs = merchant(b, merchants.getJSONObject(i).getString("merchant_id")).getJSONArray("merchant_branch");
                for (int j = 0; j < bs.length(); j++) {
                    JSONObject br = bs.getJSONObject(j);
                    if ((br.getString("merchant_branch_display_name") + " " + br.getString("merchant_name") + " " + br.getString("city_name"))
                            .toLowerCase().contains(keyword)) branches.add(br);
                }
            }
            JSONArray page = Req.page(deals, r);
            return new JSONObject().put("count", String.valueOf(page.length())).put("deals", page)
                    .put("merchants", new JSONObject().put("total_merchant", branches.size()).put("merchant", Req.page(branches, r)));
        });
        on(b, "GetDealDetail", r -> {
            Member m = r.member();
            JSONObject d = find(arr(b, "deals"), "deal_id", r.get("deal_id", r.get("code")));
            if (d == null && r.get("code") != null) {
                JSONObject t = transaction(b, r.get("code"));
                if (t != null) d = find(arr(b, "deals"), "deal_id", t.getJSONArray("deals").getJSONObject(0).optString("deal_id"));
            }
            if (d == null) throw new Fail("1", "Deal tidak ditemukan");
            return new JSONObject().put("deal", deal(b, d, m)).put("merchant", merchant(b, d.getString("merchant_id")));
        });
        on(b, "AddWishlist", r -> {
            Member m = r.member();
            if (find(arr(b, "deals"), "deal_id", r.get("product_id")) == null) throw new Fail("1", "Deal tidak ditemukan");
            for (JSONObject w : m.list("wishlist"))
                if (w.getString("deal_id").equals(r.get("product_id"))) {
                    m.list("wishlist").remove(w);
                    r.message = "Wishlist Berhasil Dihapus";
                    return new JSONObject().put("status", 0);
                }
            m.list("wishlist").add(0, new JSONObject().put("deal_id", r.get("product_id")).put("date", Backend.now()));
            r.message = "Wishlist Berhasil Disimpan";
            return new JSONObject().put("status", 1);
        });
        on(b, "GetWishlist", r -> {
            Member m = r.member();
            JSONArray a = new JSONArray();
            for (JSONObject w : m.list("wishlist")) a.put(deal(b, find(arr(b, "deals"), "deal_id", w.getString("deal_id")), m));
            return a;
        });
        on(b, "GetProductVendorBranch", r -> {
            r.session();
            JSONObject d = find(arr(b, "deals"), "deal_id", r.get("product_id"));
            if (d == null) throw new Fail("1", "Deal tidak ditemukan");
            JSONArray bs = merchant(b, d.getString("merchant_id")).getJSONArray("merchant_branch"), only = d.optJSONArray("branch_ids"), a = new JSONArray();
            for (int i = 0; i < bs.length(); i++) {
                JSONObject br = bs.getJSONObject(i);
                if (only == null || only.toString().contains("\"" + br.getString("merchant_branch_id") + "\"")) a.put(br);
            }
            return new JSONObject().put("total_count", String.valueOf(a.length())).put("product_vendor_branch", a);
        });
        on(b, "TransactionDeal", r -> {
            Member m = r.member();
            pin(m, r);
            JSONObject d = find(arr(b, "deals"), "deal_id", r.get("deal_id"));
            if (d == null) throw new Fail("1", "Deal tidak ditemukan");
            JSONObject v = deal(b, d, m);
            if (v.getString("status_deal").equals("expired")) throw new Fail("2406", "Maaf deal sudah kadaluarsa");
            int qty;
            try { qty = Integer.parseInt(r.get("qty", "1")); } catch (Exception e) { qty = 0; }
            if (qty < 1) throw new Fail("1", "Jumlah minimal 1");
            if (d.getInt("stock") < qty) throw new Fail("2405", "Maaf stok deal tidak mencukupi");
            double price = d.getDouble("price"), total = price * qty;
            double[] paid = pay(m, r, total);
            String code = b.nextId("TRX");
            d.put("stock", d.getInt("stock") - qty);
            JSONObject item = new JSONObject().put("deal_id", d.getString("deal_id")).put("deal_name", d.getString("deal_name"))
                    .put("image_url", d.getString("image_url")).put("qty", String.valueOf(qty)).put("unit_price", num(price))
                    .put("promo", v.getString("promo")).put("total", num(total)).put("deal_otp", otp()).put("redeem_status", "pending")
                    .put("exp_redeem", v.getString("exp_redeem_date").isEmpty() ? "" : v.getString("exp_redeem_date") + " " + v.getString("exp_redeem_time"))
                    .put("exp_redeem_time", v.getString("exp_redeem_time"));
            JSONObject t = transaction(b, m, code, "deal", d.getString("merchant_id"), "", total, paid, r.get("note", ""), item);
            settle(b, m, t, "Deal", "Beli " + qty + " " + d.getString("deal_name"), d.getInt("point_get") * qty);
            b.notify(m, "Pembelian Deal", "Pembelian " + d.getString("deal_name") + " berhasil, kode " + code, "MyDealNotUsed",
                    new JSONObject().put("transaction_code", code));
            return new JSONObject().put("transaction", view(t));
        });
        on(b, "GetTransaction", r -> {
            r.session();
            JSONObject t = transaction(b, r.get("code"));
            if (t == null || (r.get("member_id") != null && !t.getString("member_id").equals(r.get("member_id"))))
                throw new Fail("1", "Transaksi tidak ditemukan");
            JSONObject v = view(t);
            if (t.getString("type").equals("manual")) {
                v.put("timer_left", status(t).equals("pending") ? Math.max(0, (t.getLong("expires") - System.currentTimeMillis()) / 1000) : 0);
                if (v.getInt("timer_left") == 0 && status(t).equals("pending")) v.getJSONArray("deals").getJSONObject(0).put("redeem_status", "expired");
            }
            return new JSONObject().put("transaction", v).put("merchant", merchant(b, t.getString("merchant_id")));
        });
        on(b, "MemberGetDeals", r -> {
            List<JSONObject> deals = new ArrayList<>();
            for (JSONObject t : r.member().list("transaction")) if (t.getString("type").equals("deal")) deals.add(t);
            return redeemed(deals, r);
        });
        on(b, "TransactionQR", r -> {
            Member m = r.member();
            pin(m, r);
            if (r.get("qr_code") != null) return redeem(b, m, r.get("qr_code"));
            JSONObject mc = merchant(b, r.get("merchant_id"));
            String branch = r.get("merchant_branch_id", ""), name = mc.getString("merchant_display_name");
            if (!branch.isEmpty()) name = branch(mc, branch).getString("merchant_branch_display_name");
            double total = amount(r.get("nominal"));
            double[] paid = pay(m, r, total);
            JSONObject t = transaction(b, m, b.nextId("TRX"), "counter", mc.getString("merchant_id"), branch, total, paid, r.get("note", ""),
                    item(name, mc.getString("image_url"), total, "SUCCESS"));
            settle(b, m, t, "Transaction", "Pembayaran ke " + name, 0);
            r.message = "Pembayaran berhasil";
            return new JSONObject().put("transaction", view(t));
        });
        on(b, "TransactionManualCallback", r -> {
            Member m = r.member();
            JSONObject t = null;
            for (JSONObject o : m.list("transaction"))
                if (o.getString("transaction_id").equals(r.get("transaction_id")) && o.getString("type").equals("manual")) t = o;
            if (t == null) throw new Fail("1", "Transaksi tidak ditemukan");
            if (!status(t).equals("pending")) throw new Fail("1", "Transaksi sudah diproses");
            JSONObject item = t.getJSONArray("deals").getJSONObject(0);
            String s = r.get("status_payment", "");
            boolean late = System.currentTimeMillis() > t.getLong("expires");
            if (s.equals("300")) item.put("redeem_status", "CANCELED");
            else if (s.equals("400") || late) {
                item.put("redeem_status", "expired");
                if (s.equals("200")) throw new Fail("2406", "Transaksi sudah kadaluarsa");
            } else if (s.equals("200")) {
                pin(m, r);
                double[] paid = pay(m, r, t.getDouble("total"));
                t.put("payment_type", type(paid)).put("balance_use", num(paid[0])).put("reward_use", num(paid[1]))
                        .put("note", r.get("note", "")).put("date", Backend.now());
                item.put("redeem_status", "approved");
                settle(b, m, t, "Transaction", "Pembayaran ke " + item.getString("deal_name"), 0);
            } else throw new Fail("1", "Status pembayaran tidak dikenal");
            return new JSONObject().put("transaction", view(t));
        });

        on(b, "GetMerchant", r -> {
            r.session();
            List<JSONObject> all = new ArrayList<>();
            JSONArray ms = arr(b, "merchants");
            for (int i = 0; i < ms.length(); i++) {
                JSONObject v = merchant(b, ms.getJSONObject(i).getString("merchant_id"));
                if (v.getString("merchant_display_name").toLowerCase().contains(r.get("keyword", "").toLowerCase())) all.add(v);
            }
            return new JSONObject().put("total_merchant", all.size()).put("merchant", r.get("limit_start") == null ? new JSONArray(all) : Req.page(all, r));
        });
        on(b, "GetMerchantDetail", r -> {
            r.session();
            if (r.get("qr_code") != null) {
                JSONObject mc = find(arr(b, "merchants"), "qr_code", r.get("qr_code"));
                if (mc == null) throw new Fail("1", "Merchant tidak ditemukan");
                return merchant(b, mc.getString("merchant_id"));
            }
            return merchant(b, r.get("merchant_id"));
        });
        on(b, "GetMerchantBranch", r -> {
            r.session();
            JSONArray ms = arr(b, "merchants");
            for (int i = 0; i < ms.length(); i++) {
                JSONArray bs = merchant(b, ms.getJSONObject(i).getString("merchant_id")).getJSONArray("merchant_branch");
                for (int j = 0; j < bs.length(); j++) {
                    JSONObject br = bs.getJSONObject(j);
                    if (br.getString("qr_text").equals("branch_" + r.get("qr_code")) || br.getString("merchant_branch_id").equals(r.get("merchant_branch_id"))) return br;
                }
            }
            throw new Fail("1", "Cabang merchant tidak ditemukan");
        });
    }

    /** A merchant as every screen reads it, with its branches; unknown → Fail. */
    static JSONObject merchant(Backend b, String id) throws Exception {
        JSONObject mc = find(arr(b, "merchants"), "merchant_id", id);
        if (mc == null) throw new Fail("1", "Merchant tidak ditemukan");
        JSONObject v = new JSONObject(mc.toString());
        v.put("merchant_branch_display_name", mc.getString("merchant_display_name")).put("qr_text", "merchant_" + mc.getString("qr_code"))
                .put("qr_code", Backend.URL + "/qr/merchant_" + mc.getString("qr_code") + ".png").put("reward", mc.getString("reward"));
        JSONArray bs = v.getJSONArray("branches"), a = new JSONArray();
        for (int i = 0; i < bs.length(); i++) {
            JSONObject br = bs.getJSONObject(i);
            a.put(new JSONObject(br.toString()).put("merchant_id", id).put("merchant_name", mc.getString("merchant_name"))
                    .put("merchant_display_name", mc.getString("merchant_display_name")).put("image_url", mc.getString("image_url"))
                    .put("qr_text", "branch_" + br.getString("qr_code")).put("qr_code", Backend.URL + "/qr/branch_" + br.getString("qr_code") + ".png")
                    .put("lat", br.getString("lat")).put("long", br.getString("long")));
        }
        v.remove("branches");
        return v.put("merchant_branch", a);
    }

    static JSONObject branch(JSONObject merchant, String id) throws Exception {
        JSONObject br = find(merchant.getJSONArray("merchant_branch"), "merchant_branch_id", id);
        if (br == null) throw new Fail("1", "Cabang merchant tidak ditemukan");
        return br;
    }

    /** A deal as the lists and the detail screens read it, for member m (wishlist flag). */
    static JSONObject deal(Backend b, JSONObject d, Member m) throws Exception {
        JSONObject mc = merchant(b, d.getString("merchant_id")), v = new JSONObject(d.toString());
        double price = d.getDouble("price"), before = d.optDouble("price_before", price);
        boolean wished = false;
        for (JSONObject w : m.list("wishlist")) wished |= w.getString("deal_id").equals(d.getString("deal_id"));
        String status = over(d.getString("expired_date") + " " + d.getString("exp_time")) ? "expired" : "active";
        return v.put("price", num(price)).put("price_before", num(before)).put("promo", num(before - price)).put("stock", d.getString("stock"))
                .put("is_wishlist", wished ? 1 : 0).put("status_deal", status).put("deal_status", status).put("point_get", d.getInt("point_get"))
                .put("merchant_name", mc.getString("merchant_display_name")).put("reward", mc.getString("reward"))
                .put("exp_redeem_date", d.optString("exp_redeem_date")).put("exp_redeem_time", d.optString("exp_redeem_time"))
                .put("share_url", Backend.URL + "/deal?deal_id=" + d.getString("deal_id"))
                .put("qr_code", Backend.URL + "/qr/product_" + d.getString("deal_id") + ".png");
    }

    /** The balance/reward split of a payment by payment_type (BALANCE, REWARD, BOTH with reward_use), checked against m. */
    static double[] pay(Member m, Req r, double total) throws Fail {
        String type = r.get("payment_type", "BALANCE").toUpperCase();
        double reward = type.equals("REWARD") ? total : 0;
        if (type.equals("BOTH")) {
            try { reward = Double.parseDouble(r.get("reward_use", "0")); } catch (Exception e) { reward = -1; }
            if (reward < 0 || reward > total) throw new Fail("1", "Jumlah reward tidak valid");
        } else if (!type.equals("BALANCE") && !type.equals("REWARD")) throw new Fail("1", "Metode pembayaran tidak dikenal");
        else if (!r.get("reward_use", "0").matches("[0.]*")) throw new Fail("1", "Jumlah reward tidak valid"); // a single source has no reward part
        if (reward > m.reward) throw new Fail("2403", "Maaf reward tidak mencukupi");
        if (total - reward > m.balance) throw new Fail("2402", "Maaf saldo tidak mencukupi");
        return new double[]{total - reward, reward};
    }

    static String type(double[] paid) {
        return paid[1] == 0 ? "BALANCE" : paid[0] == 0 ? "REWARD" : "BOTH";
    }

    static JSONObject item(String name, String image, double total, String status) throws Exception {
        return new JSONObject().put("deal_id", "").put("deal_name", name).put("image_url", image).put("qty", "1").put("unit_price", num(total))
                .put("promo", "0").put("total", num(total)).put("deal_otp", "").put("redeem_status", status).put("exp_redeem", "").put("exp_redeem_time", "");
    }

    static JSONObject transaction(Backend b, Member m, String code, String type, String merchant, String branch, double total,
                                  double[] paid, String note, JSONObject item) throws Exception {
        JSONObject t = new JSONObject().put("transaction_id", b.nextId("TX")).put("code", code).put("type", type).put("date", Backend.now())
                .put("member_id", m.member_id).put("merchant_id", merchant).put("merchant_branch_id", branch)
                .put("payment_type", paid == null ? "" : type(paid))
                .put("total", num(total)).put("balance_use", num(paid == null ? 0 : paid[0])).put("reward_use", num(paid == null ? 0 : paid[1]))
                .put("reward_get", "0").put("point_get", "0").put("note", note).put("deals", new JSONArray().put(item));
        m.list("transaction").add(0, t);
        return t;
    }

    /** Takes the payment of t from m's balance and reward, and credits what it earns: reward (merchant % + group bonus of the
     *  balance part), points, and loyalty points (1 per 1,000 paid). */
    static void settle(Backend b, Member m, JSONObject t, String module, String description, int points) throws Exception {
        String code = t.getString("code"), merchant = t.getString("merchant_id");
        double balanceUse = t.getDouble("balance_use"), rewardUse = t.getDouble("reward_use");
        if (balanceUse > 0) balance(b, m, -balanceUse, module, description, code, code);
        if (rewardUse > 0) reward(b, m, -rewardUse, module, description, code, code, merchant);
        JSONObject level = level(b, m.loyalty_point);
        double rate = merchant(b, merchant).getDouble("reward") + (level == null ? 0 : level.getDouble("reward_group"));
        double get = Math.floor(balanceUse * rate / 100);
        if (get > 0) reward(b, m, get, module, "Reward dari " + description, code, code, merchant);
        if (points > 0) point(b, m, points, module, "Poin dari " + description, code, merchant);
        int loyal = (int) ((balanceUse + rewardUse) / 1000);
        if (loyal > 0) loyalty(b, m, loyal, module, "Loyalty point dari " + description, code);
        t.put("reward_get", num(get)).put("point_get", String.valueOf(points));
    }

    /** A transaction of any member by its code or by a bought item's code (deal_otp). */
    static JSONObject transaction(Backend b, String code) throws Exception {
        for (Member m : b.members) for (JSONObject t : m.list("transaction"))
            if (t.getString("code").equals(code) || t.getJSONArray("deals").getJSONObject(0).getString("deal_otp").equals(code)) return t;
        return null;
    }

    /** Redeems a bought deal of m (scanned "deal_<code>") at the merchant: pending → approved. */
    static JSONObject redeem(Backend b, Member m, String code) throws Exception {
        JSONObject t = transaction(b, code);
        if (t == null || !t.getString("member_id").equals(m.member_id) || !t.getString("type").equals("deal"))
            throw new Fail("1", "Deal tidak ditemukan");
        String s = status(t);
        if (s.equals("expired")) throw new Fail("2406", "Maaf deal sudah kadaluarsa");
        if (!s.equals("pending")) throw new Fail("1", "Deal sudah digunakan");
        t.getJSONArray("deals").getJSONObject(0).put("redeem_status", "approved").put("redeem_date", Backend.now());
        b.notify(m, "Deal Digunakan", "Deal " + t.getJSONArray("deals").getJSONObject(0).getString("deal_name") + " telah digunakan",
                "MyDealUsed", new JSONObject().put("transaction_code", t.getString("code")));
        return new JSONObject().put("transaction", view(t));
    }
}
