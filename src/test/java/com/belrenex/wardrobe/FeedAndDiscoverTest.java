/*
 * Drives the main screen's outfit feed and the discover screen end to end under Robolectric,
 * against the stub server. The feed is paged by scrolling its outer NestedScrollView to the
 * bottom, and the discover goods list by scrolling that RecyclerView itself. Both tests read back
 * what is on screen as text through rows or through adapter counts. Wherever a request must fail,
 * StubServer is stopped, and it is always restarted in a finally block, so a failing assertion
 * cannot leave the next steps or tests without a server.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.CdInfoDetailShowActivity;
import com.belrenex.wardrobe.activity.MyFaxianActivity;
import com.belrenex.wardrobe.activity.ShowTbUrlActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.belrenex.wardrobe.view.RoundedCornersTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The outfit feed on the wardrobe page; discover (MyFaxianActivity / FaxianFragment). */
@RunWith(RobolectricTestRunner.class)
public class FeedAndDiscoverTest {

    /**
     * Runs after every test, pass or fail, so whatever a test leaves pending gets AppRun.settle
     * before the next one starts.
     */
    @After
    public void settle() {
        AppRun.settle();
    }

    /** First text of each laid-out row: an article's title, "广告" for an ad; the footer is left out. */
    private static List<String> rows(RecyclerView list) {
        // Only attached children are read, so the result is what is laid out, not the adapter's
        // full count. Rows with no text, or whose first text is the all-loaded or loading footer,
        // are dropped.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppRun.texts(list.getChildAt(i));
            if (!texts.isEmpty() && !texts.get(0).equals("已经全部加载完了") && !texts.get(0).equals("正在加载...")) {
                out.add(texts.get(0));
            }
        }
        return out;
    }

    /** Presses {@code view} past the long-press timeout and lets go, as a finger does. */
    private static void longPress(View view) {
        // Both events share this down time, so the up ends the gesture the down began.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling the main looper past the timeout, with 100 ms to spare, lets the view's pending
        // long-press check run before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Runs whatever the release posted, so callers see its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedPagesWithRemovableAdsAndArticleImageSave() throws Exception {
        WelcomeIndexActivity main = AppRun.mainScreen();
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.cdInfoListView);
        NestedScrollView scroll = (NestedScrollView) main.findViewById(R.id.nestedScrollViewMain);
        // Eleven rows on the first page, with the ad at index 3.
        AppRun.until(() -> rows(feed).size() == 11);
        assertEquals("广告", rows(feed).get(3));
        StubServer.stop(); // page 2 fails: "loading" goes away, and the next scroll asks for page 2 again
        try {
            // Scrolling far past the content clamps at the bottom, and reaching the bottom is what
            // asks for the next page.
            scroll.scrollTo(0, 100000);
            AppRun.settle();
        } finally {
            StubServer.start();
        }
        assertFalse(AppRun.texts(feed).contains("正在加载..."));
        // Going to the top and back down makes a fresh scroll to the end. A second scroll while
        // already at the bottom would not move the view.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000); // to the bottom: the next page, and its ad
        // 22 rows: page one's 11 plus page two's 11, with page two's ad at index 13.
        AppRun.until(() -> rows(feed).size() == 22);
        List<String> twoPages = rows(feed);
        assertEquals("广告", twoPages.get(13));
        assertEquals("春季通勤穿搭：一件风衣走天下", twoPages.get(0));
        assertEquals("一周不重样的基础款清单", twoPages.get(4));

        // On to the end: page 3 holds the stub's last 5 articles (and an ad), pages 4 to 6 of the app's 60 come
        // back empty, "loading" shows meanwhile; one more scroll to the bottom says all is loaded.
        for (int page = 3; page <= 6; page++) {
            scroll.scrollTo(0, 0);
            scroll.scrollTo(0, 100000);
            // Checked straight after the scroll and before settling, while the request is still
            // out.
            assertTrue(AppRun.texts(feed).contains("正在加载..."));
            AppRun.settle();
            assertFalse(AppRun.texts(feed).contains("正在加载..."));
        }
        // 28 is the 22 from pages one and two, plus page three's 5 articles and its ad. The empty
        // pages add nothing.
        assertEquals(28, rows(feed).size());
        assertEquals("广告", rows(feed).get(23));
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        // Only now, with every page fetched, does reaching the bottom show the all-loaded footer.
        assertTrue(AppRun.texts(feed).contains("已经全部加载完了"));

        // Closing an ad (its close control) takes it out of the list; then the others.
        for (int n = 0; n < 3; n++) {
            // Each pass finds whichever ad is now first, so three passes take away the three ads
            // in order.
            int at = rows(feed).indexOf("广告");
            // A fresh list from rows: removing the ad's index from it below gives the expected
            // feed, with every other row kept in the same order.
            List<String> before = rows(feed);
            ArrayList<View> close = new ArrayList<>();
            // The search is limited to the ad's own row, so the match is that ad's close control.
            feed.getChildAt(at).findViewsWithText(close, "×", View.FIND_VIEWS_WITH_TEXT);
            close.get(0).performClick();
            AppRun.until(() -> rows(feed).size() == before.size() - 1);
            before.remove(at);
            assertEquals(before, rows(feed));
        }
        assertFalse(rows(feed).contains("广告"));

        // With the ads gone, child 0 is the first article.
        feed.getChildAt(0).performClick();
        CdInfoDetailShowActivity article = AppRun.follow(main);
        // The detail title is cut short with an ellipsis rather than shown in full.
        assertEquals("春季通勤穿搭：一件风...", ((TextView) article.findViewById(R.id.cdDetailTitle)).getText().toString());
        WebView web = (WebView) article.findViewById(R.id.cdInfoDetailWebView);
        // ShadowWebView records the URL given to loadUrl; nothing is fetched.
        assertEquals("http://wardrobe-server.example:65505/fliao_web/article/1", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // A long press on text does nothing; on an image it offers to save it. (WebView.performLongClick goes to the
        // web engine, which under Robolectric is none: the listener the app set is called as the engine would.)
        View.OnLongClickListener longPress = shadowOf(web).getOnLongClickListener();
        // No hit test result is set yet, so the press counts as landing on text, and the listener
        // returns false without consuming it.
        assertFalse(longPress.onLongClick(web));
        String image = "http://wardrobe-server.example:65505/fliao_web/img/article_1.png";
        // A faked image hit test is what makes the listener see an image under the finger.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        assertTrue(longPress.onLongClick(web));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存图片到本地", shadowOf(save).getMessage().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Awaited rather than checked at once, because the save does not finish within the click.
        AppRun.until(() -> "图片保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one non-empty file under Pictures/wardrobe shows the image was fetched and
        // written.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/wardrobe").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void discoverRetryCategoriesPagesFooterOpenAndShare() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        MyFaxianActivity faxian;
        View error;
        // The server goes down before discover opens, so its first category request fails and the
        // error view shows.
        StubServer.stop();
        try {
            main.findViewById(R.id.cdFx).performClick();
            faxian = AppRun.follow(main);
            error = faxian.findViewById(R.id.errorLinearLayout);
            AppRun.until(() -> error.isShown());
            assertEquals("连接服务器失败！", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }
        error.performClick(); // retry: categories, a random one selected and its first page loaded
        RecyclerView types = (RecyclerView) faxian.findViewById(R.id.faxianTitleRecyclerview);
        RecyclerView goods = (RecyclerView) faxian.findViewById(R.id.faxianRecyclerview);
        // 21 items are one page of 20 goods plus one more, the same +1 the paging loop below
        // expects. All three category chips must be laid out.
        AppRun.until(() -> goods.getAdapter().getItemCount() == 21 && types.getChildCount() == 3);
        assertFalse(error.isShown());
        int selected = 0;
        // Sums the chips' selected marks: exactly one must show, whichever was picked at random.
        for (int i = 0; i < 3; i++) {
            selected += types.getChildAt(i).findViewById(R.id.tbTitleSelectedImage).isShown() ? 1 : 0;
        }
        assertEquals(1, selected);
        StubServer.stop(); // page 2 fails; retrying starts the list afresh, with the first page of one category
        try {
            // Here the RecyclerView itself is scrolled, unlike the feed's outer scroll view.
            goods.scrollBy(0, 100000);
            AppRun.until(() -> error.isShown());
        } finally {
            StubServer.start();
        }
        error.performClick();
        AppRun.until(() -> !error.isShown());
        // Settling after the error clears makes sure no late page is appended, so the count is
        // back to one fresh page of 21.
        AppRun.settle();
        assertEquals(21, goods.getAdapter().getItemCount());

        types.getChildAt(1).performClick(); // 裤装
        // rows here reads the goods list. The isEmpty guard keeps get(0) from throwing while the
        // list is still empty.
        AppRun.until(() -> "白色直筒牛仔裤".equals(rows(goods).isEmpty() ? null : rows(goods).get(0)));
        assertTrue(types.getChildAt(1).findViewById(R.id.tbTitleSelectedImage).isShown());
        assertFalse(types.getChildAt(0).findViewById(R.id.tbTitleSelectedImage).isShown());
        longPress(types.getChildAt(0)); // selects nothing, loads nothing
        assertTrue(types.getChildAt(1).findViewById(R.id.tbTitleSelectedImage).isShown());
        assertEquals(21, goods.getAdapter().getItemCount());

        // Pages of 20 while scrolling to the end, "loading" meanwhile, "all loaded" after 100.
        for (int page = 2; page <= 5; page++) {
            goods.scrollBy(0, 100000);
            View loading = faxian.findViewById(R.id.faxianLoading);
            // Looked up afresh on each pass and checked before any idling, while the request is
            // still out.
            assertTrue(loading.isShown());
            // Each page adds 20 on top of the one extra item: page 2 gives 41, page 5 gives 101.
            final int count = page * 20 + 1;
            AppRun.until(() -> goods.getAdapter().getItemCount() == count);
            assertFalse(loading.isShown());
        }
        goods.scrollBy(0, 100000);
        // A single pass of the looper is enough to show the end marker.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(faxian.findViewById(R.id.faxianEnd).isShown());
        // Still 101: scrolling past the end loads nothing more.
        assertEquals(101, goods.getAdapter().getItemCount());

        goods.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        View first = goods.findViewHolderForAdapterPosition(0).itemView;
        String link = "http://service.example:65505/fliao_web/goods/25";
        // A long press shares the link, and releasing it opens nothing more.
        shadowOf(faxian).clearNextStartedActivities();
        longPress(first);
        Intent chooser = shadowOf(faxian).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("请使用浏览器打开链接查看商品详情： " + link, share.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing else was started: the long press took the gesture, so the release did not also
        // open the link.
        assertNull(shadowOf(faxian).getNextStartedActivity());

        first.performClick();
        ShowTbUrlActivity page = AppRun.follow(faxian);
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.tbUrlWebView)).getLastLoadedUrl());

        // The rows' one corner transformation gives the same picture each time; a square from a portrait
        // image is as wide as the image.
        RoundedCornersTransformation corners = new RoundedCornersTransformation(faxian, 16f);
        BitmapPool pool = Glide.get(faxian).getBitmapPool();
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The first call's result is dropped on purpose. The second call on the same bitmap must
        // still give red at (12, 12).
        corners.transform(faxian, BitmapResource.obtain(red, pool), 100, 100);
        assertEquals(Color.RED, corners.transform(faxian, BitmapResource.obtain(red, pool), 100, 100).get().getPixel(12, 12));
        // A 100x200 portrait comes out 100x100: the square's side is the image's width, not the
        // requested 50.
        Bitmap square = corners.transform(faxian, BitmapResource.obtain(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), pool), 50, 50).get();
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());

        // Turned: one page in the container, not two. Left while a category's goods fail to come: no crash.
        ActivityController<MyFaxianActivity> turned = Robolectric.buildActivity(MyFaxianActivity.class,
                new Intent(faxian, MyFaxianActivity.class)).setup().recreate();
        AppRun.settle();
        assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.fragment_faxiancontainer)).getChildCount());
        // With the server down, the category tap leaves a request that fails after the activity
        // has left. The test passes if nothing throws.
        StubServer.stop();
        try {
            ((RecyclerView) turned.get().findViewById(R.id.faxianTitleRecyclerview)).getChildAt(0).performClick();
            AppRun.leave(turned.get());
            AppRun.settle();
        } finally {
            StubServer.start();
        }
    }
}
