/*
 * Tests the statistics tab against data the stub server holds. Garments and outfits are inserted
 * through WearDiaryTest's helpers, then a login, the refresh button or a pull-to-refresh makes the
 * page reload. The tests read back the type and season charts through bars(), and the dearest and
 * cheapest boxes. The list screens opened from the tab show garments sorted by price, by time
 * added and by times worn, and can save and share a screenshot. Logout, a second user, a recreated
 * stand-alone page and leaving during a refresh are covered as well.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.DataShowCommonActivity;
import com.belrenex.wardrobe.activity.MyDatasActivity;
import com.belrenex.wardrobe.activity.WardrobeImageShowActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The statistics tab, its charts and extremes, and the sorted lists with screenshot and share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class StatisticsTest {

    @After
    public void settle() {
        AppRun.settle();
    }

    /** "label=value" per bar of the chart, labels from its x axis. */
    static List<String> bars(HorizontalBarChart chart) {
        List<String> out = new ArrayList<>();
        // With no chart data yet the result is an empty list, which the waits below rely on while
        // the page is still loading.
        IDataSet set = chart.getData() == null ? null : chart.getData().getDataSetByIndex(0);
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            // The label for entry i comes from the x-axis formatter at index i, giving strings
            // like "冬=2"; the y value is cut to an int.
            out.add(chart.getXAxis().getValueFormatter().getFormattedValue(i, chart.getXAxis()) + "="
                    + (int) set.getEntryForIndex(i).getY());
        }
        return out;
    }

    /** Opens the list behind entry {@code id} and waits for its rows; returns the list screen. */
    static DataShowCommonActivity list(WelcomeIndexActivity main, int id) {
        main.findViewById(id).performClick();
        DataShowCommonActivity list = AppRun.follow(main);
        // The list is ready once its progress bar is GONE. The view is looked up once, so the
        // waiting lambda keeps reading the same instance.
        final View progress = list.findViewById(R.id.tjCommonProgressBar);
        AppRun.until(() -> progress.getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void chartsExtremesAndSortedLists() throws Exception {
        final WelcomeIndexActivity main = AppRun.mainScreen();
        // The tab asks for login first.
        ((ViewPager) main.findViewById(R.id.mainViewPager)).setCurrentItem(2);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.emailLogin));
        // The setup goes straight to the server before the app logs in. Two garments go to type 1,
        // one to type 2 and one to a custom wardrobe, giving the bars 外套=2, 裤子=1 and 运动=1. The
        // seasons 1, 4, 4 and 2 give 春=1, 夏=1 and 冬=2.
        String[] user = AppRun.newUser();
        String uid = WearDiaryTest.openId(user);
        WearDiaryTest.garment(uid, 1, "风衣", "300", 1);
        WearDiaryTest.garment(uid, 1, "旧外套", "0", 4);
        JSONObject jeans = WearDiaryTest.garment(uid, 2, "牛仔裤", "20.5", 4).getJSONObject(0);
        JSONObject shoes = WearDiaryTest.garment(uid, WearDiaryTest.wardrobe(uid), "跑鞋", "99", 2).getJSONObject(0);
        // The first outfit wears the shoes and the jeans, the second only the shoes. That is 2
        // wears for the shoes and 1 for the jeans, as the wear list expects later.
        for (String worn : new String[]{shoes.getString("id") + "," + jeans.getString("id"), shoes.getString("id")}) {
            AppRun.post("wardrobe/wardrobeCdInsert", "userId", uid, "cdtime", "2026-3-5", "time", "", "description", "",
                    "id", "-1", "ywId", worn);
        }
        AppRun.loginDialog(main, user[0], user[1]);

        // Type chart (category names), season chart, dearest and cheapest non-zero garment.
        final HorizontalBarChart types = (HorizontalBarChart) main.findViewById(R.id.barChartHor);
        final HorizontalBarChart seasons = (HorizontalBarChart) main.findViewById(R.id.barChart);
        final TextView max = (TextView) main.findViewById(R.id.maxPriceTextView);
        final TextView min = (TextView) main.findViewById(R.id.minPriceTextView);
        // All three sources are awaited together, because the charts and the extremes can fill in
        // in any order.
        AppRun.until(() -> min.getText().toString().contains("20.5") && bars(types).size() == 3 && bars(seasons).contains("冬=2"));
        assertEquals("[外套=2, 裤子=1, 运动=1]", bars(types).toString());
        assertEquals("[春=1, 夏=1, 秋=0, 冬=2]", bars(seasons).toString());
        // The time is the garment's buyTime: season 1 gave "2024-05-0" + 1.
        assertEquals("价格：￥300\n描述：风衣\n时间：2024-05-01", max.getText().toString());
        // The cheapest box skips 旧外套's zero price, so 牛仔裤 at 20.5 is chosen over it.
        assertEquals("价格：￥20.5\n描述：牛仔裤\n时间：2024-05-04", min.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.minPriceImage).getVisibility());

        // The refresh button and a pull to refresh (the listener the layout calls) pick up new garments.
        AppRun.settle();
        // 短裤 is type 2 at price 10, which makes it the new cheapest and brings 裤子 to 2.
        WearDiaryTest.garment(uid, 2, "短裤", "10", 3);
        main.findViewById(R.id.dataRefreshBtn).performClick();
        AppRun.until(() -> min.getText().toString().contains("短裤") && bars(types).contains("裤子=2"));
        AppRun.settle();
        // 长裙 is type 3, season 3, at price 5, which makes it the new cheapest and brings 秋 to 2.
        WearDiaryTest.garment(uid, 3, "长裙", "5", 3);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling its
        // onRefresh() runs the same code a pull would, without faking the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.dataSwipeRefreshLayout))).onRefresh();
        AppRun.until(() -> min.getText().toString().contains("长裙") && bars(seasons).contains("秋=2"));

        // The three sorted lists.
        DataShowCommonActivity byPrice = list(main, R.id.tjAllPriceShow);
        // The six garments are listed by price, highest first, and this list includes the zero
        // price that the cheapest box leaves out.
        assertEquals("[衣物价格排序, 截图分享, ¥300, ¥99, ¥20.5, ¥10, ¥5, ¥0]", AppRun.texts(byPrice.getWindow().getDecorView()).toString());
        DataShowCommonActivity byTime = list(main, R.id.tjAllTimeShow);
        assertEquals("最近添加衣物", ((TextView) byTime.findViewById(R.id.commonTjTitle)).getText().toString());
        // 长裙 was added last and has the largest time, and it is the only garment of type 3. So the
        // first row of the time list must show that time as yyyy-MM-dd HH:mm in the default time
        // zone.
        JSONArray added = new JSONArray(AppRun.post("wardrobe/getWardrobeList", "userId", uid, "typeId", "3"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(added.getJSONObject(0).getLong("time"))),
                AppRun.texts(byTime.findViewById(R.id.tjCommonRecyclerView)).get(0));
        DataShowCommonActivity byWear = list(main, R.id.tjAllFrequencyShow);
        // Only 跑鞋 (2 wears) and 牛仔裤 (1 wear) appear in outfits; the other four garments show 0.
        assertEquals("[穿戴次数排序, 截图分享, 2 次, 1 次, 0 次, 0 次, 0 次, 0 次]", AppRun.texts(byWear.getWindow().getDecorView()).toString());

        // A row opens the garment; the screenshot is saved and offered for sharing.
        WearDiaryTest.clickRow((RecyclerView) byWear.findViewById(R.id.tjCommonRecyclerView), 0);
        Intent detail = shadowOf(byWear).getNextStartedActivity();
        assertEquals(WardrobeImageShowActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("跑鞋", new JSONObject(detail.getStringExtra("wardrobeItem")).getString("name"));
        // Storage is set to mounted so the screenshot can be written under Pictures/wardrobe on
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byWear.findViewById(R.id.commonTjShotText).performClick();
        assertEquals("截图保存成功！", ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(byWear).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File shots = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/wardrobe");
        // Exactly one file is expected, because the share text was clicked once.
        assertEquals(1, shots.list().length);
        assertFalse(shots.list()[0], shots.list()[0].contains(":")); // invalid on FAT-style shared storage
    }

    @Test
    public void emptyDataZeroPricesAndLogout() throws Exception {
        final WelcomeIndexActivity main = AppRun.loggedIn();
        final TextView max = (TextView) main.findViewById(R.id.maxPriceTextView);
        final TextView min = (TextView) main.findViewById(R.id.minPriceTextView);
        final HorizontalBarChart types = (HorizontalBarChart) main.findViewById(R.id.barChartHor);
        final HorizontalBarChart seasons = (HorizontalBarChart) main.findViewById(R.id.barChart);

        // Nothing yet: empty charts, no extremes, the lists show their tip.
        AppRun.until(() -> types.getData() != null && bars(seasons).size() == 4);
        assertEquals("[]", bars(types).toString());
        assertEquals("[春=0, 夏=0, 秋=0, 冬=0]", bars(seasons).toString());
        assertEquals("无数据...", max.getText().toString());
        DataShowCommonActivity byPrice = list(main, R.id.tjAllPriceShow);
        assertEquals(View.VISIBLE, byPrice.findViewById(R.id.tjCommonTip).getVisibility());

        // Only a free garment: it is the dearest, and no cheapest is shown.
        WearDiaryTest.garment(GarmentsTest.openId(), 6, "拖鞋", "0", 2);
        AppRun.settle(); // the login's own refresh answers first
        main.findViewById(R.id.dataRefreshBtn).performClick();
        AppRun.until(() -> max.getText().toString().contains("拖鞋") && bars(seasons).contains("夏=1")
                && bars(types).contains("鞋=1"));
        AppRun.settle(); // the refresh's answers, all of them, before the logout
        // The only garment costs 0, so no cheapest is shown, while the dearest box still names it.
        assertEquals("无数据...", min.getText().toString());

        // Logging out empties the page again.
        main.findViewById(R.id.loginOutBtn).performClick();
        // After logout the chart keeps a data object whose first set is empty, so the wait checks
        // the entry count rather than waiting for null.
        AppRun.until(() -> types.getData().getDataSetByIndex(0).getEntryCount() == 0);
        assertEquals("无数据...", max.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.maxPriceImage).getVisibility());
        assertEquals("[春=0, 夏=0, 秋=0, 冬=0]", bars(seasons).toString());

        // Another user logs in: the extremes come back with their pictures.
        String[] other = AppRun.newUser();
        // 凉鞋 is this user's only garment, at 30, so it is both the dearest and the cheapest.
        WearDiaryTest.garment(WearDiaryTest.openId(other), 6, "凉鞋", "30", 2);
        AppRun.loginDialog(main, other[0], other[1]);
        AppRun.until(() -> max.getText().toString().contains("凉鞋") && min.getText().toString().contains("凉鞋"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.maxPriceImage).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.minPriceImage).getVisibility());

        // The page in a screen of its own, recreated (e.g. rotated): one page, not a second on top.
        MyDatasActivity own = Robolectric.buildActivity(MyDatasActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) own.findViewById(R.id.fragment_tjcontainer)).getChildCount());
        AppRun.until(() -> ((TextView) own.findViewById(R.id.maxPriceTextView)).getText().toString().contains("凉鞋"));
        own.findViewById(R.id.tjAllPriceShow).performClick();
        // The stand-alone page opens the same list screen as the tab does.
        assertEquals(DataShowCommonActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());

        // Leaving the app while a refresh is in flight: the late answers find no page to show.
        main.findViewById(R.id.dataRefreshBtn).performClick();
        AppRun.leave(main);
        // The late answers are drained after leaving; the test passes as long as nothing throws
        // while they arrive.
        AppRun.settle();
    }
}
