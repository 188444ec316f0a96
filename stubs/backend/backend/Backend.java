// Replacement of the app's backend server (HTTP server on localhost:18080, sessions, seed data, gateway log, notifications).
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public final class Backend {
    public static final int PORT = 18080;
    public static final String URL = "http://localhost:" + PORT;
    private static Backend current;
    private static final String RUNNING = "backend.server";

    public interface Handler { Object handle(Req r) throws Exception; }

    public final JSONObject seed;
    public final List<Member> members = new CopyOnWriteArrayList<>();
    public final List<String> gateway = new CopyOnWriteArrayList<>();
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Uploaded images by their path under /img/, e.g. "profile/1.png". */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;

    private Backend() throws Exception {
        seed = new JSONObject(new String(Req.readAll(Backend.class.getResourceAsStream("/backend/seed.json")), StandardCharsets.UTF_8));
        JSONArray a = seed.optJSONArray("members");
        if (a != null) for (int i = 0; i < a.length(); i++) members.add(Member.from(a.getJSONObject(i)));
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/", this::api);
        server.createContext("/qr/", ex -> send(ex, 200, "image/png", qr(name(ex, "/qr/"))));
        server.createContext("/img/", ex -> {
            String path = name(ex, "/img/");
            byte[] b = images.get(path);
            send(ex, 200, "image/png", b != null ? b : solid(path));
        });
        server.createContext("/lang/pack", ex -> {
            String q = ex.getRequestURI().getQuery(), code = q == null ? "" : q.replaceAll(".*language=([^&]*).*", "$1");
            JSONObject pack = seed.optJSONObject("language_pack").optJSONObject(code);
            send(ex, 200, "application/json", (pack == null ? "{}" : pack.toString()).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/pg/", ex -> { // the web payment gateway (billing stand-in): the payment is never made
            String q = ex.getRequestURI().getQuery(), id = q == null ? "" : q.replaceAll(".*topup_id=([^&]*).*", "$1");
            String page = "<p>Kembali ke aplikasi</p>";
            if (!ex.getRequestURI().getPath().startsWith("/pg/ipaycallback/")) {
                JSONObject t = null;
                for (Member m : members) for (JSONObject o : m.list("topup")) if (o.optString("topup_id").equals(id)) t = o;
                if (t == null) { send(ex, 404, "text/plain", "Top up tidak ditemukan".getBytes(StandardCharsets.UTF_8)); return; }
                String back = URL + "/pg/ipaycallback/?topup_id=" + id + "&status=unpaid";
                page = "<meta http-equiv=\"refresh\" content=\"5;url=" + back + "\"><h3>Pembayaran " + name(ex, "/pg/") + "</h3><p>Top up "
                        + t.optString("code") + " sebesar Rp " + t.optString("nominal_total") + ": pembayaran tidak dilakukan.</p>"
                        + "<a href=\"" + back + "\">Kembali ke aplikasi</a>";
            }
            send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/font/customFont.ttf", ex -> {
            try { send(ex, 200, "font/ttf", Req.readAll(Backend.class.getResourceAsStream("/backend/customFont.ttf"))); }
            catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** Starts a fresh backend (seed state), stopping the running one first. */
    public static synchronized Backend start() {
        if (current != null) current.stop();
        Object other = System.getProperties().get(RUNNING); // started in another Robolectric sandbox (its own copy of this class)
        if (other != null) ((HttpServer) other).stop(0);
        try {
            Backend b = new Backend();
            Accounts.register(b);
            Money.register(b);
            b.server.start();
            System.getProperties().put(RUNNING, b.server);
            return current = b;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        server.stop(0);
        System.getProperties().remove(RUNNING, server);
        if (current == this) current = null;
    }

    public static Backend current() {
        return current;
    }

    public void on(String action, Handler h) {
        handlers.put(action, h);
    }

    public Handler handler(String action) {
        return handlers.get(action);
    }

    public Member member(String memberId) {
        for (Member m : members) if (m.member_id.equals(memberId)) return m;
        return null;
    }

    /** By email, or by phone in any usual form ("+62 811-1111", "0811…", "62811…"). */
    public Member memberByPhoneOrEmail(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String p = phone(s);
        for (Member m : members)
            if (s.trim().equalsIgnoreCase(m.email) || (!p.isEmpty() && p.equals(m.phone))) return m;
        return null;
    }

    /** A phone number as members' phones are kept: digits only, with the country code ("628111111111"); "" for no digits or an email. */
    public String phone(String s) {
        if (s == null || s.contains("@")) return "";
        String d = s.replaceAll("[^0-9]", ""), cc = seed.optJSONObject("app_info").optString("country_code").replaceAll("[^0-9]", "");
        if (d.startsWith("0")) return cc + d.substring(1);
        return d.startsWith(cc + "0") ? cc + d.substring(cc.length() + 1) : d;
    }

    /** An amount as the app parses it: "1500000", "2500.5". */
    public static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    public void notify(Member m, String title, String message, String page, JSONObject data) {
        try {
            m.list("notification").add(0, new JSONObject().put("notification_id", nextId("NT")).put("title", title)
                    .put("message", message).put("page", page).put("data", data == null ? new JSONObject() : data)
                    .put("date", now()).put("is_read", "0"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("PUSH to " + m.member_id + ": " + title + " - " + message);
    }

    /** Sends text by mail (to an address) or SMS (to a phone), as the gateway would: logs "MAIL to a@b: …" / "SMS to +62…: …". */
    public void deliver(String to, String text) {
        String line = (to.contains("@") ? "MAIL to " : "SMS to +") + to + ": " + text;
        gateway.add(line);
        System.out.println(line);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String nextId(String prefix) {
        return prefix + String.format("%04d", ids.incrementAndGet());
    }

    private void api(HttpExchange ex) {
        String action = ex.getRequestURI().getPath().substring(5);
        Handler h = handlers.get(action);
        JSONObject reply = new JSONObject();
        try {
            if (h == null) {
                send(ex, 404, "text/plain", ("No action " + action).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req(this, action, ex);
            try {
                Object data = h.handle(r);
                reply.put("err_code", "0").put("err_message", r.message).put("data", data == null ? "" : data);
            } catch (Fail f) {
                reply.put("err_code", f.errCode).put("err_message", f.getMessage()).put("data", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { reply.put("err_code", "1").put("err_message", String.valueOf(e)).put("data", ""); } catch (Exception ignored) { }
        }
        send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String name(HttpExchange ex, String prefix) {
        try {
            return URLDecoder.decode(ex.getRequestURI().getRawPath().substring(prefix.length()), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (IOException ignored) {
            // the app went away before the reply was written
        }
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The QR code of text (the path's last ".png" removed). */
    static byte[] qr(String name) {
        try {
            BitMatrix m = new QRCodeWriter().encode(name.replaceFirst("\\.png$", ""), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++)
                for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            return png(img);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A small solid image whose colour comes from its name. */
    static byte[] solid(String name) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        return png(img);
    }
}
