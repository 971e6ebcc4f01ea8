/*
 * Drives the main screen under Robolectric through real touch events and clicks. The first test
 * checks three things: each bottom-bar control selects its pager page, sets the title and colours
 * that page's label, and a back press only finishes the activity when it comes within 3 s of the
 * one before. The other two tests run the update check that falls due 4 s after start. A dialog
 * appears, and confirming it enqueues a download, only when the server offers a version newer than
 * the installed one. AppRun.settle() runs after every test, failed ones included.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.WelcomeIndexActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main screen's bottom bar and back rule; the update check 4 s after start, with and without a newer version. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void settle() {
        AppRun.settle();
    }

    /** The back rule reads System.currentTimeMillis(): instrumenting the activity lets the Robolectric clock drive it. */
    @Test
    @Config(instrumentedPackages = "com.belrenex.wardrobe.activity")
    public void bottomBarSwitchesTabsAndBackTwiceWithin3sLeaves() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        ViewPager pager = (ViewPager) main.findViewById(R.id.mainViewPager);
        TextView title = (TextView) main.findViewById(R.id.mainTitle);
        long t = SystemClock.uptimeMillis(); // a swipe to the left: the next tab
        // The DOWN at x=300 is followed by 13 MOVE events from x=280 to x=40, each 20 px further
        // left and 10 ms later, and then an UP at t+140. That is a 260 px leftward drag in about
        // 140 ms, enough for the pager to land on page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= 40; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 40, 200, 0));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("穿搭日记", title.getText().toString());
        // These are parallel arrays: views[i] is clicked, and tabs[i] is the page it must select.
        // labels and titles are indexed by page, so for i=5 item_me expects page 3, the title 我的
        // and the item_me label coloured.
        int[] views = {R.id.ycLinearBtn, R.id.userLinearBtn, R.id.cdLinearBtn, R.id.tjLinearBtn,
                R.id.item_weather, R.id.item_me, R.id.item_wardrobe, R.id.item_faxian, R.id.userLoginImage};
        int[] tabs = {0, 3, 1, 2, 1, 3, 0, 2, 3};
        int[] labels = {R.id.item_wardrobe, R.id.item_weather, R.id.item_faxian, R.id.item_me};
        String[] titles = {"我的衣橱", "穿搭日记", "统计", "我的"};
        for (int i = 0; i < views.length; i++) {
            main.findViewById(views[i]).performClick();
            assertEquals(tabs[i], pager.getCurrentItem());
            assertEquals(titles[tabs[i]], title.getText().toString());
            // Only the selected page's label is checked for the highlight colour; the other three
            // labels are not asserted.
            assertEquals(Color.parseColor("#66CDAA"), ((TextView) main.findViewById(labels[tabs[i]])).getCurrentTextColor());
            if (tabs[i] == 2) { // statistics while logged out: the login dialog opens
                Dialog login = ShadowDialog.getLatestDialog();
                assertTrue(login.isShowing() && login.findViewById(R.id.emailLogin) != null);
                login.dismiss();
            }
        }

        main.onBackPressed();
        // The first press only shows a toast; the activity stays open.
        assertEquals("再次点击退出程序。", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100)); // too late: counts as a first press again
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes 2900 ms after the previous one, which is under 3 s, so it completes a
        // pair and the activity finishes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateCheckOffersTheNewerApkAndConfirmEnqueuesItsDownload() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        // This runs the main-looper tasks due within 4000 ms of virtual time, which brings the
        // delayed check due. The server's answer can still arrive later, so the dialog is awaited
        // with AppRun.until.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检查到有新的版本，请更新。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在下载，请到下载管理器查看详情。", ShadowToast.getTextOfLatestToast());
        // The DownloadManager shadow records every enqueued request, so its URI and title can be
        // read without any download running.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertTrue(request.getUri().toString().endsWith("/download/wardrobe-1.4.0.apk"));
        assertEquals("超级衣橱", request.getTitle().toString());
    }

    @Test
    public void noDialogWhenThisVersionIsTheServersLatest() {
        // The installed versionName is set to 1.4.0, the version whose apk the other test
        // downloads, so the check finds nothing newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.4.0";
        WelcomeIndexActivity main = AppRun.mainScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        // The check's answer is awaited first; without this wait, a null dialog would only mean
        // the answer had not arrived yet.
        AppRun.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
