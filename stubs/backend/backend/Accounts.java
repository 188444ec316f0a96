// Replacement of the app's backend server (start, sign-in, sign-up, codes, PIN, profile, KYC, referrals, notifications, content).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Accounts {
    private final Backend b;
    /** Verification codes sent, by "email:<address>", "phone:<number>", "password:<member_id>" or "pin:<member_id>". */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Registered devices by cloud_messaging_id. */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** The member registered on each session, whose registration form answers UpdateForm keeps. */
    private final Map<String, Member> registered = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private Accounts(Backend b) {
        this.b = b;
    }

    static void register(Backend b) {
        new Accounts(b).handlers();
    }

    private JSONObject info() {
        return b.seed.optJSONObject("app_info");
    }

    private static List<JSONObject> rows(JSONArray a) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private List<JSONObject> seedList(String key) throws Exception {
        return rows(b.seed.optJSONArray(key));
    }

    private void handlers() {
        b.on("Login", r -> {
            if (!b.seed.getJSONArray("auth_ids").toString().contains("\"" + r.get("auth_id") + "\""))
                throw new Fail("1", "Aplikasi tidak dikenal");
            String old = r.get("old_session_id"), s = old != null && b.sessions.contains(old) ? old : UUID.randomUUID().toString();
            b.sessions.add(s);
            return new JSONObject().put("session_id", s);
        });
        b.on("GetAppInfo", r -> {
            r.session();
            return new JSONObject(info().toString());
        });
        b.on("Devices", r -> {
            if (!b.sessions.contains(r.get("session_id", ""))) throw new Fail("9998", "Sesi perangkat berakhir");
            String id = null;
            for (Map.Entry<String, JSONObject> e : devices.entrySet())
                if (e.getValue().optString("registration_id").equals(r.get("registration_id"))) id = e.getKey();
            if (id == null) id = b.nextId("CM");
            JSONObject d = devices.computeIfAbsent(id, k -> new JSONObject());
            for (String f : new String[]{"session_id", "manufacturer", "model", "platform", "serial", "version", "registration_id"})
                d.put(f, r.get(f, ""));
            return new JSONObject().put("cloud_messaging_id", id);
        });
        b.on("GetWelcomeScreen", r -> {
            r.session();
            return new JSONObject().put("cms_welcome", b.seed.getJSONArray("welcome"));
        });
        b.on("MemberGetProfile", r -> {
            r.session();
            String qr = r.get("qr_code");
            Member m = null;
            if (qr != null) {
                for (Member x : b.members) if (qr.equals(x.qr_code)) m = x;
                if (m == null) throw new Fail("1", "QR Code tidak dikenal");
            } else if ((m = b.member(r.get("member_id"))) == null) throw new Fail("2302", "Member tidak ditemukan");
            return m.profile();
        });
        b.on("MemberLogin", r -> {
            r.session();
            Member m = b.memberByPhoneOrEmail(r.get("phone") != null ? r.get("phone") : r.get("email"));
            if (m == null || m.password == null || !m.password.equals(r.get("password")))
                throw new Fail("2301", "Nomor ponsel/email atau password salah");
            active(m);
            attach(r.get("cloud_messaging_id"), m);
            if (!m.email_verified) sendCode("email:" + m.email.toLowerCase(), m.email);
            return m.profile();
        });
        b.on("MemberLoginRegisterFacebook", r -> social(r, "facebook"));
        b.on("MemberLoginRegisterGoogle", r -> social(r, "google"));
        b.on("MemberLogout", r -> {
            Member m = r.member();
            for (JSONObject d : devices.values()) if (m.member_id.equals(d.optString("member_id"))) d.put("member_id", "");
            return null;
        });
        b.on("MemberRegister", r -> {
            r.session();
            String name = r.get("name", "").trim(), email = r.get("email", "").trim(), password = r.get("password", "");
            if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("2201", "Nama dan email harus diisi dengan benar");
            if (password.length() < 6) throw new Fail("2202", "Password minimal 6 karakter");
            if (!password.equals(r.get("confirm_password"))) throw new Fail("2203", "Konfirmasi password tidak sama");
            String code = info().optString("country_code");
            for (JSONObject c : seedList("countries")) if (c.getString("country_id").equals(r.get("country_phone"))) code = c.getString("phone_code");
            String number = r.get("phone", "").replaceAll("[^0-9]", "").replaceFirst("^0+", "");
            if (number.isEmpty()) throw new Fail("2204", "Nomor ponsel harus diisi");
            String phone = code.replaceAll("[^0-9]", "") + number;
            if (b.memberByPhoneOrEmail(email) != null) throw new Fail("2205", "Email sudah terdaftar");
            if (b.memberByPhoneOrEmail(phone) != null) throw new Fail("2206", "Nomor ponsel sudah terdaftar");
            Member referrer = null;
            String ref = r.get("referral_code", "");
            if (!ref.isEmpty()) {
                referrer = b.memberByPhoneOrEmail(ref);
                for (Member x : b.members) if (ref.equalsIgnoreCase(x.referral_code)) referrer = x;
                if (referrer == null) throw new Fail("2207", "Kode referral tidak ditemukan");
            }
            Member m = newMember(name, email, "membership");
            m.password = password;
            m.phone = phone;
            m.phone_code = code;
            m.gender = r.get("gender", "");
            m.date_of_birth = r.get("birth_date", "");
            b.members.add(m);
            registered.put(r.get("session_id"), m);
            attach(r.get("cloud_messaging_id"), m);
            if (referrer != null) {
                m.referred_by = referrer.member_id;
                b.notify(referrer, "Referral baru", name + " mendaftar dengan referral Anda", "home", null);
            }
            sendCode("email:" + email.toLowerCase(), email);
            return new JSONObject().put("member_id", m.member_id).put("type_login", m.type_login);
        });
        b.on("MemberRequestVerificationEmail", r -> {
            Member m = r.member();
            String email = r.get("email", m.email);
            Member other = b.memberByPhoneOrEmail(email);
            if (other != null && other != m) throw new Fail("2205", "Email sudah terdaftar");
            sendCode("email:" + email.toLowerCase(), email);
            return null;
        });
        b.on("MemberVerificationEmail", r -> {
            r.session();
            String email = r.get("email", "");
            Member m = b.memberByPhoneOrEmail(email);
            check(m, "email:" + email.toLowerCase(), r.get("code"));
            m.email_verified = true;
            if (info().optString("have_sms").equals("0")) m.phone_verified = true;
            return null;
        });
        b.on("MemberRegisterPhone", r -> {
            Member m = r.member();
            String phone = b.phone(r.get("phone"));
            if (phone.isEmpty()) throw new Fail("2204", "Nomor ponsel harus diisi");
            Member other = b.memberByPhoneOrEmail(phone);
            if (other != null && other != m) throw new Fail("2206", "Nomor ponsel sudah terdaftar");
            if (!phone.equals(m.phone)) m.phone_verified = false;
            m.phone = phone;
            if (m.phone_code == null || m.phone_code.isEmpty()) m.phone_code = info().optString("country_code");
            sendCode("phone:" + phone, phone);
            return null;
        });
        b.on("MemberRequestVerificationPhone", r -> {
            Member m = r.member();
            String phone = b.phone(r.get("phone", m.phone));
            Member other = b.memberByPhoneOrEmail(phone);
            if (other != null && other != m) throw new Fail("2206", "Nomor ponsel sudah terdaftar");
            sendCode("phone:" + phone, phone);
            return null;
        });
        b.on("MemberVerificationPhone", r -> {
            r.session();
            String phone = b.phone(r.get("phone"));
            Member m = b.memberByPhoneOrEmail(phone);
            check(m, "phone:" + phone, r.get("code"));
            m.phone_verified = true;
            return null;
        });
        b.on("MemberRequestForget", r -> {
            r.session();
            String to = r.get("recipient", "");
            Member m = b.memberByPhoneOrEmail(to);
            if (m == null) throw new Fail("2401", "Email atau nomor ponsel tidak terdaftar");
            sendCode(r.get("module", "").toLowerCase() + ":" + m.member_id, to.contains("@") ? m.email : m.phone);
            return null;
        });
        b.on("CheckOtpRequest", r -> {
            r.session();
            Member m = b.memberByPhoneOrEmail(r.get("recipient"));
            check(m, r.get("module", "").toLowerCase() + ":" + (m == null ? "" : m.member_id), r.get("code"));
            return null;
        });
        b.on("MemberVerificationForget", r -> {
            r.session();
            Member m = b.memberByPhoneOrEmail(r.get("recipient"));
            String module = r.get("module", "").toLowerCase(), value = r.get("new_value", "");
            check(m, module + ":" + (m == null ? "" : m.member_id), r.get("code"));
            if (module.equals("pin")) {
                if (!value.matches("\\d{6}")) throw new Fail("2512", "PIN harus 6 angka");
                m.pin = value;
            } else {
                if (value.length() < 6) throw new Fail("2202", "Password minimal 6 karakter");
                m.password = value;
            }
            codes.remove(module + ":" + m.member_id);
            return null;
        });
        b.on("MemberChangePIN", r -> {
            Member m = r.member();
            if (m.pin != null && !m.pin.equals(r.get("pin_code"))) throw new Fail("2511", "PIN lama salah");
            if (!r.get("new_pin_code", "").matches("\\d{6}")) throw new Fail("2512", "PIN harus 6 angka");
            m.pin = r.get("new_pin_code");
            m.first_login = false;
            return null;
        });
        b.on("MemberCheckPIN", r -> {
            Member m = r.member();
            if (m.pin == null || !m.pin.equals(r.get("pin_code"))) throw new Fail("2511", "PIN yang Anda masukkan salah");
            return null;
        });
        b.on("MemberUpdateProfile", r -> {
            Member m = r.member();
            if (r.get("name", "").trim().isEmpty()) throw new Fail("2201", "Nama harus diisi");
            String phone = b.phone(r.get("phone"));
            Member other = b.memberByPhoneOrEmail(phone);
            if (other != null && other != m) throw new Fail("2206", "Nomor ponsel sudah terdaftar");
            m.name = r.get("name").trim();
            if (!phone.isEmpty()) m.phone = phone;
            m.gender = r.get("gender", m.gender);
            if (!r.get("birth_date", "").isEmpty()) m.date_of_birth = r.get("birth_date");
            m.lang = r.get("language", m.lang);
            return null;
        });
        b.on("MemberUpdateProfileImage", r -> {
            Member m = r.member();
            byte[] image = r.file("profile_image");
            if (image == null || image.length == 0) throw new Fail("1", "Gambar tidak ditemukan");
            String path = "profile/" + m.member_id + "-" + b.nextId("") + ".png";
            b.images.put(path, image);
            m.profile_image = Backend.URL + "/img/" + path;
            return new JSONObject().put("profile_image", m.profile_image);
        });
        b.on("MemberChangePassword", r -> {
            Member m = r.member();
            if (m.password != null && !m.password.isEmpty() && !m.password.equals(r.get("password")))
                throw new Fail("2601", "Password lama salah");
            String p = r.get("new_password", "");
            if (p.length() < 6) throw new Fail("2202", "Password minimal 6 karakter");
            if (!p.equals(r.get("confirm_password"))) throw new Fail("2203", "Konfirmasi password tidak sama");
            m.password = p;
            return null;
        });
        b.on("MemberGetReferral", r -> {
            Member m = r.member();
            JSONArray a = new JSONArray();
            for (Member x : b.members)
                if (m.member_id.equals(x.referred_by)) a.put(new JSONObject().put("member_id", x.member_id).put("name", x.name).put("phone", x.phone == null ? "" : x.phone));
            return a;
        });
        b.on("MemberUpdateKYC", r -> {
            Member m = r.member();
            if ("PENDING".equals(m.status_kyc) || "APPROVED".equals(m.status_kyc))
                throw new Fail("3452", "Data verifikasi Anda sudah dikirim");
            JSONObject kyc = new JSONObject().put("date", Backend.now());
            for (String f : new String[]{"name", "address", "city_id", "province_id", "date_of_birth", "place_of_birth", "id_type",
                    "gender", "nationality", "postal_code", "bank_name", "acc_name", "acc_no"})
                kyc.put(f, r.get(f, ""));
            for (String f : new String[]{"ktp_image", "profile_image"}) {
                if (r.file(f) == null) throw new Fail("1", "Foto identitas dan foto diri harus diunggah");
                String path = "kyc/" + m.member_id + "-" + f + ".png";
                b.images.put(path, r.file(f));
                kyc.put(f, Backend.URL + "/img/" + path);
            }
            m.list("kyc").add(0, kyc);
            m.status_kyc = "PENDING";
            return null;
        });
        b.on("GetCountry", r -> {
            r.session();
            return b.seed.getJSONArray("countries");
        });
        b.on("GetProvince", r -> {
            r.session();
            return b.seed.getJSONArray("provinces");
        });
        b.on("GetCity", r -> {
            r.session();
            JSONArray a = new JSONArray();
            for (JSONObject c : seedList("cities"))
                if (c.getString("province_id").equals(r.get("province_id"))) a.put(new JSONObject().put("city_id", c.getString("city_id")).put("name", c.getString("name")));
            return a;
        });
        b.on("GetCmsPage", r -> {
            r.session();
            JSONArray a = new JSONArray();
            for (JSONObject p : seedList("cms_pages")) if (p.getString("page_type").equals(r.get("page_type"))) a.put(p);
            return a;
        });
        b.on("GetCmsPost", r -> {
            r.session();
            return new JSONObject().put("post", b.seed.getJSONArray("cms_posts"));
        });
        b.on("GetCmsPopup", r -> {
            r.session();
            return b.seed.opt("cms_popup");
        });
        b.on("GetArticle", r -> {
            r.session();
            JSONArray a = Req.page(seedList("articles"), r);
            return new JSONObject().put("total_article", String.valueOf(a.length())).put("article", a);
        });
        b.on("MemberGetUnreadNotification", r -> {
            int n = 0;
            for (JSONObject o : r.member().list("notification")) if (o.optString("is_read").equals("0")) n++;
            return new JSONObject().put("unread_notification", n);
        });
        b.on("MemberNotificationHistory", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : r.member().list("notification")) {
                if (!r.within(o.getString("date"))) continue;
                JSONObject push = new JSONObject(o.getJSONObject("data").toString()).put("type", "notification")
                        .put("page", o.getString("page")).put("title", o.getString("title")).put("message", o.getString("message"));
                if (rows.size() >= r.start() && rows.size() <= r.end()) o.put("is_read", "1"); // read once a page serves it
                rows.add(new JSONObject().put("notification_id", o.getString("notification_id")).put("date", o.getString("date"))
                        .put("title", o.getString("title")).put("message", o.getString("message")).put("dataPush", push));
            }
            return Req.page(rows, r);
        });
        b.on("GetFormDetail", r -> {
            r.session();
            return b.seed.getJSONObject("form");
        });
        b.on("UpdateForm", r -> {
            r.session();
            Member m = registered.get(r.get("session_id"));
            if (m == null) throw new Fail("1", "Member tidak ditemukan");
            JSONObject answers = new JSONObject().put("date", Backend.now());
            for (JSONObject f : rows(b.seed.getJSONObject("form").getJSONArray("form"))) {
                String v = r.get(f.getString("field_code"), "");
                if (v.isEmpty() && "1".equals(f.getJSONObject("field_properties").optString("required")))
                    throw new Fail("1", f.getString("label") + " harus diisi");
                answers.put(f.getString("field_code"), v);
            }
            m.list("form").add(answers);
            return null;
        });
        b.on("CheckValidPhone", r -> {
            r.session();
            JSONArray a = new JSONArray();
            for (String p : r.all("phone[]")) {
                Member m = b.phone(p).isEmpty() ? null : b.memberByPhoneOrEmail(p);
                if (m != null) a.put(new JSONObject().put("phone", p).put("phone_real", m.phone).put("member_id", m.member_id));
            }
            return a;
        });
    }

    private Object social(Req r, String type) throws Exception {
        r.session();
        String email = r.get("email", "").trim();
        if (email.isEmpty()) throw new Fail("2201", "Email akun " + type + " tidak tersedia");
        Member m = b.memberByPhoneOrEmail(email);
        if (m == null) {
            m = newMember(r.get("name", email), email, type);
            m.email_verified = true;
            m.profile_image = r.get("image_url", "");
            b.members.add(m);
        }
        if (m.date_expired != null && m.date_expired.compareTo(Backend.now()) < 0) throw new Fail("2304", "Masa keanggotaan Anda telah berakhir");
        attach(r.get("registration_id"), m);
        return m.profile();
    }

    private Member newMember(String name, String email, String type) {
        int max = 0;
        for (Member x : b.members) if (x.member_id.matches("\\d+")) max = Math.max(max, Integer.parseInt(x.member_id));
        Member m = new Member();
        m.member_id = String.valueOf(max + 1);
        m.name = name;
        m.email = email;
        m.type_login = type;
        m.first_login = true;
        m.status_kyc = "";
        m.membership_group = "";
        m.lang = info().optString("language");
        m.qr_code = Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
        m.referral_code = "DL" + m.member_id + Integer.toString(1000 + random.nextInt(9000));
        m.status_confirm = "1".equals(info().optString("have_registration_approval")) ? "PENDING" : "APPROVED";
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 1);
        m.date_expired = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(c.getTime());
        return m;
    }

    /** Refuses sign-in to a member not yet approved or whose membership has ended. */
    private static void active(Member m) throws Fail {
        if ("PENDING".equals(m.status_confirm)) throw new Fail("2303", "Akun Anda belum disetujui admin");
        if (m.date_expired != null && m.date_expired.compareTo(Backend.now()) < 0) throw new Fail("2304", "Masa keanggotaan Anda telah berakhir");
    }

    /** Links the device (by cloud_messaging_id or push registration id) to the member signed in on it. */
    private void attach(String device, Member m) throws Exception {
        for (Map.Entry<String, JSONObject> e : devices.entrySet())
            if (e.getKey().equals(device) || e.getValue().optString("registration_id").equals(device)) e.getValue().put("member_id", m.member_id);
    }

    private void sendCode(String key, String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(key, code);
        b.deliver(to, "Kode verifikasi Dorlavik Anda: " + code);
    }

    private void check(Member m, String key, String code) throws Fail {
        if (m == null || code == null || !code.equals(codes.get(key))) throw new Fail("2501", "Kode verifikasi salah");
    }
}
