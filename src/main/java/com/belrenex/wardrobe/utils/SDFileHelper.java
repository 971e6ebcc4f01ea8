/*
 * Saves a remote image to shared external storage under Pictures/wardrobe. It downloads
 * synchronously with the application's shared OkHttp client and then asks the media scanner to
 * index the file so galleries list it. The context's application context is cast to
 * MainApplication, so the context must belong to this app.
 */
package com.belrenex.wardrobe.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.belrenex.wardrobe.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class SDFileHelper {

    private Context context;

    public SDFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Downloads the image (blocking: callers run it on a worker thread and tell the user themselves)
     * into Pictures/wardrobe and has the media scanner index it.
     */
    public void saveImageToGallery(String url) {
        // The folder is built from the external storage root plus Pictures. A failed mkdirs is not
        // checked; it shows up as an IOException when the file is opened.
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator + "wardrobe");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is named with the current millisecond, so two saves in the same millisecond
        // write the same file.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        Request request = new Request.Builder().url(url).build();
        MainApplication application = (MainApplication) context.getApplicationContext();
        // execute blocks the calling thread. Try-with-resources closes the response on every path,
        // including the non-2xx throw.
        try (Response response = application.getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // Non-2xx answers take the same log-and-return path as network errors, so no file
                // is written and no scan happens.
                throw new IOException("HTTP " + response.code());
            }
            byte[] bytes = response.body().bytes();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
        } catch (IOException e) {
            Log.e("wardrobe", "saveImageToGallery " + e.getLocalizedMessage());
            return;
        }
        // With null mime types and a null callback, the scan runs asynchronously and its outcome
        // is ignored.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
