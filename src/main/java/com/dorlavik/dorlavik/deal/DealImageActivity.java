/*
 * Shows one deal image in a zoomable PhotoView, taking its URL and the toolbar title from the
 * "image_url" and "deal_title" intent extras. The download button starts OkHttpDownloadImage. It
 * streams the image over HttpURLConnection into the public Downloads directory, naming the file
 * after the deal title. On success it shows a toast and closes the activity; on failure nothing is
 * shown and the activity stays open.
 */
package com.dorlavik.dorlavik.deal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.dorlavik.dorlavik.R;
import com.dorlavik.dorlavik.helper.Helper;
import com.dorlavik.dorlavik.helper.ImageHelper;
import com.dorlavik.dorlavik.helper.MSAppCompatActivity;

import id.co.ittron.multilanguage.Language;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DealImageActivity extends MSAppCompatActivity {
    PhotoView deal_photoview;
    Button download_button;
    Toolbar main_toolbar;
    ImageHelper imageHelper;
    String session_id;
    String[] userdata;
    String image_url, deal_title;
    TextView titleToolbar;
    Helper helper;
    OkHttpDownloadImage download_image_task;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_image);

        helper = new Helper(getApplicationContext());
        imageHelper = new ImageHelper(getApplicationContext());
        session_id = helper.getSessionId();
        userdata = helper.getUserData();

        /*TOOLBAR*/
        main_toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        titleToolbar = (TextView) findViewById(R.id.txt_toolbar);
        titleToolbar.setText("");
        main_toolbar.setTitle("");
        setSupportActionBar(main_toolbar);
        // Enable the Up Navigation Button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /* FIND THE BUTTON */
        download_button = (Button) findViewById(R.id.download_button);

        /* FIND THE Photoview */
        deal_photoview = (PhotoView) findViewById(R.id.deal_photoview);

        extras = getIntent().getExtras();
        // Missing extras leave image_url and deal_title null; the title then shows as empty text.
        if (extras != null) {
            if (extras.getString("image_url") != null) {
                image_url = extras.getString("image_url");
            }
            if (extras.getString("deal_title") != null) {
                deal_title = extras.getString("deal_title");
            }
        }

        titleToolbar.setText(deal_title);

        Glide.with(getApplicationContext()).load(image_url).into(deal_photoview);

        download_button.setText(Language.getLanguage(getString(R.string.download)));
        download_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new task, because a task instance runs only once. execute()
                // uses AsyncTask's serial executor, so repeated taps download one after another.
                download_image_task = new OkHttpDownloadImage();
                download_image_task.execute();
            }
        });
    }

    public class OkHttpDownloadImage extends AsyncTask {
        URL image_url_download;
        String destinationDirectory;
        String downloadedFileName;
        Helper helper;

        @Override
        protected Object doInBackground(Object[] params) {
            helper = new Helper(DealImageActivity.this);

            // Spaces become hyphens, e.g. "Summer Sale" is saved as "Summer-Sale.jpg" in
            // Downloads.
            downloadedFileName = deal_title.replace(" ","-") + ".jpg";
            File downloads_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            destinationDirectory = downloads_directory + "/"+downloadedFileName;

            HttpURLConnection urlConnection = null;
            InputStream input_stream = null;
            FileOutputStream file_output_stream = null;
            boolean downloaded = false;
            try {
                // The canonical path must stay inside Downloads. A title like "../notes" gives
                // "../notes.jpg", which resolves outside the directory and fails this check. The
                // IOException is caught below, so the task returns false before any network
                // access.
                if (!new File(destinationDirectory).getCanonicalPath()
                        .startsWith(downloads_directory.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + downloadedFileName);
                }

                image_url_download = new URL(image_url);

                urlConnection = (HttpURLConnection) image_url_download.openConnection();
                urlConnection.connect();

                input_stream = urlConnection.getInputStream();
                file_output_stream = new FileOutputStream(destinationDirectory);

                byte[] buffer = new byte[1024*4]; //or other buffer size
                int read;

                System.out.println("Downloading " + downloadedFileName);
                // read returns -1 at end of stream. Only the bytes actually read are written,
                // since the last chunk usually fills the buffer only partly.
                while ((read = input_stream.read(buffer)) != -1) {
                    file_output_stream.write(buffer, 0, read);
                }

                // The output is closed before downloaded is set, so a failing close still counts
                // as a failed download. The second close in finally has no effect on an already
                // closed stream.
                file_output_stream.close();
                input_stream.close();
                downloaded = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (file_output_stream != null) {
                    try {
                        file_output_stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failure after the file was opened deletes the partial file. A failure
                    // before that leaves file_output_stream null, so no file at that path is
                    // deleted.
                    if (!downloaded) {
                        new File(destinationDirectory).delete();
                    }
                }
                if (input_stream != null) {
                    try {
                        input_stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The task returns true only when the image was saved completely, so onPostExecute
            // can tell success from failure.
            return downloaded;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Boolean.TRUE.equals treats null or false as failure without unboxing.
            if (!Boolean.TRUE.equals(o)) {
                return;
            }
            System.out.println("Image Successfully Downloaded");
            // The success toast is shown and the activity is closed only when the download
            // succeeded.
            Toast.makeText(getBaseContext(), Language.getLanguage(getString(R.string.gambar_berhasil_diunduh)), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /* ## Toolbar Listener ## */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's Up arrow behaves like the Back button.
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
