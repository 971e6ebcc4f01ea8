/*
 * Stateless static helpers: the version name, a multipart POST through the application's shared
 * OkHttp client with main-thread callbacks, labels for comfort-index codes, share-sheet intents
 * for text and images, and a copy of a content uri into the cache folder. The helpers share no
 * state, and each call stands alone.
 */
package com.belrenex.wardrobe.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.belrenex.wardrobe.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {

    /**
     * versionName of the installed package, "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty string rather than null, so callers can concatenate the result
            // directly.
            return "";
        }
    }

    public static String getVersionLabel(Context context) {
        // Returns exactly what getVersionName returns.
        return getVersionName(context);
    }

    /**
     * Posts the multipart form with the app's client; the callback (may be null) runs on the main thread.
     */
    public static void postMultipart(Application application, String url, MultipartBody.Builder builder,
                                     final LoginManager.HttpCallback callback) {
        // A new handler bound to the main looper is made per call, so this may be called from any
        // thread and the callback still runs on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        ((MainApplication) application).getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("wardrobe", "postMultipart failure " + e.getLocalizedMessage());
                // A null callback makes the call fire-and-forget; the failure is only logged.
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread before posting. onSuccess receives the raw
                // text for any HTTP status, because the status code is not checked.
                final String body = response.body().string();
                response.close();
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(body);
                        }
                    });
                }
            }
        });
    }

    /**
     * Text of the weather service's comfort index, passed as "i" + index (-4 very cold .. 4 very hot).
     */
    public static String getTemperatureFeeling(String comfort) {
        // A switch on a null String throws NullPointerException, so comfort must be non-null.
        // Unmatched codes, such as "i5" or "4", map to 未知.
        switch (comfort) {
            case "i-4":
                return "很冷";
            case "i-3":
                return "冷";
            case "i-2":
                return "较冷";
            case "i-1":
                return "凉";
            case "i0":
                return "舒适";
            case "i1":
                return "暖";
            case "i2":
                return "较热";
            case "i3":
                return "热";
            case "i4":
                return "很热";
            default:
                return "未知";
        }
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // createChooser always shows the picker, titled 分享到, even when one app could handle the
        // intent.
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }

    public static void shareImage(Activity activity, File file) {
        // The authority must match the FileProvider declared in the manifest, and the file must
        // lie under a path that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, "com.belrenex.wardrobe.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read this content uri without holding a storage permission
        // itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * Copies a picked image that its provider gives no file path for (no DATA column) into the
     * cache folder; returns the copy's path, or null when it cannot be read.
     */
    public static String copyToCache(Context context, Uri uri) {
        File copy = new File(context.getCacheDir(), "picked_" + uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream. The > 0 test also ends the loop on a 0-byte read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // null signals failure to the caller. A partly written copy may remain in the cache
            // folder.
            return null;
        }
    }
}
