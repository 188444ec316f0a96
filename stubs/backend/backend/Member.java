// Replacement of the app's backend server (the state of one member).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Member {
    public String member_id, name, email, phone, phone_code, password, pin, gender, date_of_birth, profile_image, qr_code,
            referral_code, referred_by, status_kyc, type_login, membership_group, date_expired, lang, status_confirm = "APPROVED";
    public boolean email_verified, phone_verified, first_login;
    public double balance, reward;
    public int point, loyalty_point;
    public final Map<String, List<JSONObject>> lists = new ConcurrentHashMap<>();

    public List<JSONObject> list(String name) {
        return lists.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** A member from a seed entry whose keys are the field names (and "lists": {name: [rows]}). */
    static Member from(JSONObject o) throws Exception {
        Member m = new Member();
        for (Field f : Member.class.getFields()) {
            if (!o.has(f.getName()) || f.getName().equals("lists")) continue;
            Class<?> t = f.getType();
            f.set(m, t == boolean.class ? o.getBoolean(f.getName()) : t == double.class ? o.getDouble(f.getName())
                    : t == int.class ? (Object) o.getInt(f.getName()) : o.getString(f.getName()));
        }
        JSONObject l = o.optJSONObject("lists");
        if (l != null) for (java.util.Iterator<String> it = l.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = l.getJSONArray(k);
            for (int i = 0; i < a.length(); i++) m.list(k).add(a.getJSONObject(i));
        }
        return m;
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    /** A CLM organisation's reward per merchant, summed from the reward ledger: [{merchant_id, merchant_display_name, balance_reward}]. */
    JSONArray rewards(Backend b) throws Exception {
        Map<String, Double> sum = new java.util.LinkedHashMap<>();
        for (JSONObject r : list("reward_history")) sum.merge(r.getString("merchant_id"), r.getDouble("saldo_in") - r.getDouble("saldo_out"), Double::sum);
        JSONArray a = new JSONArray();
        for (Map.Entry<String, Double> e : sum.entrySet())
            a.put(new JSONObject().put("merchant_id", e.getKey()).put("balance_reward", Backend.num(e.getValue()))
                    .put("merchant_display_name", Money.merchant(b, e.getKey()).getString("merchant_display_name")));
        return a;
    }

    /** The MemberGetProfile data (also the MemberLogin and social sign-in data). qr_code is the image of "member_<qr_code>". */
    public JSONObject profile() {
        try {
            Backend b = Backend.current();
            return new JSONObject().put("member_id", member_id).put("name", s(name)).put("email", s(email)).put("phone", s(phone))
                    .put("phone_code", s(phone_code)).put("gender", s(gender)).put("date_of_birth", s(date_of_birth))
                    .put("profile_image", s(profile_image)).put("image_url", s(profile_image))
                    .put("qr_code", Backend.URL + "/qr/member_" + qr_code + ".png").put("status_kyc", s(status_kyc))
                    .put("date_expired", s(date_expired)).put("membership_group", s(membership_group))
                    .put("balance", Backend.num(balance))
                    .put("reward", b != null && "CLM".equals(b.seed.getJSONObject("app_info").optString("org_type")) ? rewards(b) : Backend.num(reward))
                    .put("balance_point", String.valueOf(point)).put("loyalty_point", String.valueOf(loyalty_point))
                    .put("have_point", b == null ? "1" : b.seed.getJSONObject("app_info").optString("have_point"))
                    .put("first_login", first_login ? 1 : 0).put("email_verified", email_verified ? "1" : "0")
                    .put("phone_verified", phone_verified ? "1" : "0").put("phone_empty", s(phone).isEmpty() ? "1" : "0")
                    .put("type_login", s(type_login)).put("status_confirm", s(status_confirm))
                    .put("old_password", s(password).isEmpty() ? "0" : "1").put("code", s(referral_code))
                    .put("referral_code", s(referral_code)).put("lang", s(lang));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
