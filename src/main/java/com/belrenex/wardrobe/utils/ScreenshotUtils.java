/*
 * Captures the current activity window as a bitmap without the status bar, and writes bitmaps as
 * JPEG files into a wardrobe folder under the shared pictures directory. captureScreen feeds
 * saveScreenshot, which names each file by the current second, asks the media scanner to index it,
 * and can hand it to AppUtils.shareImage.
 */
package com.belrenex.wardrobe.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 截图
 */
public class ScreenshotUtils {

    /**
     * 获取指定Activity的截屏（不含状态栏）
     */
    public static Bitmap captureScreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The drawing cache is enabled, built and read, then disabled only after the crop has been
        // made from it.
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bmp = decorView.getDrawingCache();
        int statusBarHeight = getStatusBarHeight(decorView);
        // For example, a 1920-pixel-tall window with a 72-pixel status bar yields a
        // 1848-pixel-tall crop starting at row 72.
        int height = bmp.getHeight() - statusBarHeight;
        bmp = Bitmap.createBitmap(bmp, 0, statusBarHeight, bmp.getWidth(), height);
        decorView.setDrawingCacheEnabled(false);
        return bmp;
    }

    private static int getStatusBarHeight(View v) {
        Rect frame = new Rect();
        v.getWindowVisibleDisplayFrame(frame);
        // The top of the window's visible display frame is used as the status bar height.
        return frame.top;// 状态栏高度
    }

    /*
     * 保存截图到图片目录
     *
     * @param share 保存成功后是否分享
     */
    public static boolean saveScreenshot(Activity activity, Bitmap bitmap, boolean share) {

        if (bitmap == null) return false;
        // Names have one-second resolution, so two saves within the same second write to the same
        // file.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            File file = new File(Environment.getExternalStorageDirectory()+File.separator+ Environment.DIRECTORY_PICTURES+File.separator+"wardrobe", df.format(new Date()) + ".jpg");// 设置路径
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            FileOutputStream fos = null;
            boolean saved = false;
            try {
                fos = new FileOutputStream(file);
                // Quality 100 is the highest JPEG setting; the toast, the media scan and the
                // optional share happen only if compression reports success.
                saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                if (saved) {
                    Toast.makeText(activity, "截图保存成功！", Toast.LENGTH_SHORT).show();
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                            .fromFile(file)));
                    if (share) {
                        AppUtils.shareImage(activity,file);
                    }
                }
                // Returning from inside the try still runs the finally, which closes the stream;
                // only FileNotFoundException is caught, and it leads to the false at the end.
                return saved;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Toast.makeText(activity, "本地存储空间不可用", Toast.LENGTH_SHORT).show();
        }
        return false;
    }


}
