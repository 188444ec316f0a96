/*
 * Fetches a file with OkHttp's asynchronous enqueue and writes it under the app's files directory,
 * first to a .part file and then renamed over the final name. A failed call or a non-success
 * status only logs or returns, leaving any earlier file in place.
 */
package com.dorlavik.dorlavik.helper;

import android.content.Context;
import android.util.Log;

import com.dorlavik.dorlavik.ConfigApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads the app's font to getFilesDir()/customFont.ttf, where custom.FontTextViewCustom reads it. */
public class FontHelper {
    Context context;

    public FontHelper(Context context) {
        // The application context outlives any screen that starts a download, which may still be
        // running in the callback.
        this.context = context.getApplicationContext();
    }

    /** Runs on OkHttp's background thread; the file is replaced only after a complete download. */
    public void Download(String url) {
        Request request = new Request.Builder().url(url).build();
        // A new client per download; enqueue returns at once and the callback runs later.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(ConfigApp.application_tag, "Font download failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // Closing releases the connection when the body is not read.
                    response.close();
                    return;
                }
                File tmp = new File(context.getFilesDir(), "customFont.ttf.part");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    // bytes() reads the whole font into memory and closes the body.
                    out.write(response.body().bytes());
                } finally {
                    out.close();
                }
                tmp.renameTo(new File(context.getFilesDir(), "customFont.ttf"));
            }
        });
    }
}
