/*
 * Hands an app-update APK to the system DownloadManager. The activity is kept only to look up the
 * download service.
 */
package com.belrenex.wardrobe.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class AppUpdateManager {

    private Activity activity;

    public AppUpdateManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the APK to the system download manager (notification shown, file in the public Downloads dir).
     */
    public void downloadApk(String url, String title) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        // The saved file takes the URL's last path segment as its name; a URL ending in
        // /wardrobe.apk is saved as Downloads/wardrobe.apk.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once and the system service performs the download. The returned id is
        // not kept, so nothing here follows completion.
        downloadManager.enqueue(request);
    }
}
