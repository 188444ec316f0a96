// Stand-in for the ittron multilanguage library: language packs ({key: text}) from GET <downloadURL>?language=<code>, cached in files.
package id.co.ittron.multilanguage;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

public class Language {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Map<String, JSONObject> packs = new ConcurrentHashMap<>();
    private static final Map<String, CountDownLatch> pending = new ConcurrentHashMap<>();
    private static LanguageBuilder builder;
    private static String main;
    private static int timeout = 1000;

    public static LanguageBuilder init(LanguageBuilder b) { return builder = b; }

    public static void setMainLanguage(String code) { main = code; }

    public static void setTimeOutWaitingDownload(int ms) { timeout = ms; }

    /** Drops the cached packs and downloads them again. */
    public static synchronized void resetAllLanguage() {
        packs.clear();
        if (builder == null || builder.codes == null) return;
        for (String code : builder.codes) {
            if (pending.containsKey(code)) continue;
            file(builder, code).delete();
            load(builder, code);
        }
    }

    public static String getLanguage(String key) {
        String code = main;
        if (code == null) return key;
        CountDownLatch latch = pending.get(code);
        if (latch != null) try { latch.await(timeout, TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
        JSONObject pack = packs.get(code);
        return pack == null || !pack.has(key) ? key : pack.optString(key);
    }

    private static File file(LanguageBuilder b, String code) { return new File(b.context.getFilesDir(), "language_" + code + ".json"); }

    static synchronized void load(LanguageBuilder b, String code) {
        if (packs.containsKey(code) || pending.containsKey(code)) return;
        File file = file(b, code);
        if (file.exists()) {
            try (BufferedSource in = Okio.buffer(Okio.source(file))) {
                packs.put(code, new JSONObject(in.readUtf8()));
                return;
            } catch (Exception e) {
                file.delete();
            }
        }
        CountDownLatch latch = new CountDownLatch(1);
        pending.put(code, latch);
        HttpUrl url = HttpUrl.parse(b.downloadURL).newBuilder().addQueryParameter("language", code).build();
        new Thread(() -> {
            JSONObject pack = null;
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    pack = new JSONObject(body);
                    Okio.buffer(Okio.sink(file)).writeUtf8(body).close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (Language.class) {
                    if (pack != null) packs.put(code, pack);
                    pending.remove(code);
                }
                latch.countDown();
            }
        }).start();
    }
}
