/*
 * Tests the wear-diary tab: its calendar marks the days that have outfits, shows the chosen day's
 * outfits in a list, and opens the outfit screen to add, edit or delete one. Static helpers set up
 * data at the stub server (users' ids, garments, a custom wardrobe), drive touches on the
 * calendar, and walk the garment picker. StatisticsTest reuses these helpers. The marks are read
 * from the calendar's private schemes map. Day and image results reach the screens through AppRun,
 * and each test waits with AppRun.until for answers that arrive asynchronously.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.MyWearAddActivity;
import com.belrenex.wardrobe.activity.SelectYwActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Map;

import stubs.server.StubServer;

/** The wear diary calendar and its day list; adding, editing and deleting an outfit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class WearDiaryTest {

    @After
    public void settle() {
        AppRun.settle();
    }

    /** A finger from (x, y) to (x2, y2) on the view. */
    static void swipe(View view, float x, float y, float x2, float y2) {
        // Only DOWN and UP are sent, 50 ms apart. At one point this acts as a tap; at two points
        // the view sees the jump between them as the whole gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Taps day {@code day} of the month shown (this month). */
    static void tapDay(CalendarView calendar, int day) {
        // The looper is idled first so the calendar is laid out and getWidth/getHeight return real
        // sizes.
        shadowOf(Looper.getMainLooper()).idle();
        GregorianCalendar now = new GregorianCalendar();
        // k is the cell index in a 7-column grid that starts on Sunday: DAY_OF_WEEK of the 1st
        // minus 1 gives its column, and day - 1 steps on from there. For example, if the 1st is a
        // Wednesday (4) and day is 10, k = 3 + 9 = 12, which is row 1, column 5.
        int k = new GregorianCalendar(now.get(GregorianCalendar.YEAR), now.get(GregorianCalendar.MONTH), 1)
                .get(GregorianCalendar.DAY_OF_WEEK) - 1 + day - 1;
        // This takes the centre of that cell, treating the view as exactly 7 columns by 6 rows.
        float x = (k % 7 + 0.5f) * calendar.getWidth() / 7, y = (k / 7 + 0.5f) * calendar.getHeight() / 6;
        swipe(calendar, x, y, x, y);
    }

    @SuppressWarnings("unchecked")
    static Map<String, ?> marks(CalendarView calendar) throws Exception {
        // The marks are keyed by the number year*10000 + month*100 + day written as a string,
        // which is how the tests build their expected keys.
        Field field = CalendarView.class.getDeclaredField("schemes");
        field.setAccessible(true);
        return (Map<String, ?>) field.get(calendar);
    }

    /** The user's id at the server, for setup before the app logs in. */
    static String openId(String[] user) throws Exception {
        // This logs in directly at the stub server to read open_id, without going through the
        // app's screens.
        return new JSONObject(AppRun.post("user/userLogin", "email", user[0], "password", user[1])).getString("open_id");
    }

    /**
     * Each added garment gets a time one day (86400000 ms) later than the one before. Nothing here
     * resets the counter, so the times keep growing across the tests in one run.
     */
    private static int garments;

    static void png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap written as PNG, so the file decodes as a real image wherever the
            // photo paths read it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Adds a garment at the stub server (setup); returns the user's garments of that type. */
    static JSONArray garment(String userId, int type, String name, String price, int season) throws Exception {
        // buyTime is "2024-05-0" + season, so only a single-digit season gives a valid date;
        // season 3 gives 2024-05-03.
        AppRun.post("wardrobe/wardrobeInsert", "userId", userId, "wardrobeTypeId", String.valueOf(type), "name", name,
                "time", String.valueOf(1700000000000L + 86400000L * ++garments), "buyTime", "2024-05-0" + season,
                "description", name, "season", String.valueOf(season), "scene", "1", "price", price, "color", "黑", "id", "-1");
        // Callers take getJSONObject(0) as the new garment, which holds when the type was empty
        // before, as it is at every call that does so.
        return new JSONArray(AppRun.post("wardrobe/getWardrobeList", "userId", userId, "typeId", String.valueOf(type)));
    }

    /** Creates the custom wardrobe "运动" at the stub server (setup); returns its type id. */
    static int wardrobe(String userId) throws Exception {
        AppRun.post("wardrobeCustomize/createWardrobe", "userId", userId, "wardrobeName", "运动", "wardrobeDesc", "");
        // This reads the first custom wardrobe in the list, so it gives the new id only for a user
        // who had no custom wardrobe before.
        return new JSONObject(AppRun.post("wardrobeCustomize/getCustomWardrobeList", "userId", userId))
                .getJSONArray("data").getJSONObject(0).getInt("wardrobeTypeId");
    }

    /** Clicks row {@code position} of the list once it is shown. */
    static void clickRow(final RecyclerView list, final int position) {
        // Scrolling first makes the row get bound; until then, findViewHolderForAdapterPosition
        // returns null for it.
        list.scrollToPosition(position);
        AppRun.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Opens an empty slot of the outfit screen and picks the first garment of type row {@code type}. */
    static void pick(MyWearAddActivity add, int slot, int type) {
        clickRow((RecyclerView) add.findViewById(R.id.smallImageListView), slot);
        pickIn(add, type);
    }

    /** In the garment picker the outfit screen opened: the first garment of type row {@code type}. */
    static void pickIn(MyWearAddActivity add, int type) {
        SelectYwActivity select = AppRun.follow(add);
        final RecyclerView types = (RecyclerView) select.findViewById(R.id.ywTypeList);
        final View progress = select.findViewById(R.id.ywProgressBar);
        // The picker is ready when its type list has 8 rows and the progress bar is gone. Row 7 is
        // the custom wardrobe 运动 and row 0 holds the coat in the test below.
        AppRun.until(() -> types.getAdapter().getItemCount() == 8 && progress.getVisibility() == View.GONE);
        clickRow(types, type);
        // Choosing a type reloads its garments, so the picker waits again before clicking the
        // first one.
        AppRun.until(() -> progress.getVisibility() == View.GONE);
        clickRow((RecyclerView) select.findViewById(R.id.ywRecyclerview), 0);
        assertTrue(select.isFinishing());
        // Picking a garment finishes the picker; AppRun.result hands the picker's result back to
        // the outfit screen.
        AppRun.result(add, select);
    }

    @Test
    public void calendarMarksDaysAndShowsTheDaysOutfits() throws Exception {
        final WelcomeIndexActivity main = AppRun.mainScreen();
        // cdLinearBtn selects the diary tab, page 1.
        main.findViewById(R.id.cdLinearBtn).performClick();
        // Adding asks for login first.
        main.findViewById(R.id.addWearImage).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.emailLogin));
        String[] user = AppRun.newUser();
        GregorianCalendar now = new GregorianCalendar();
        int year = now.get(GregorianCalendar.YEAR), month = now.get(GregorianCalendar.MONTH) + 1;
        // other is day 1, or day 2 when today is the 1st, so the two marked days always differ.
        int today = now.get(GregorianCalendar.DAY_OF_MONTH), other = today == 1 ? 2 : 1;
        for (int day : new int[]{today, other}) {
            // Both outfits are stored at the server before login, so the marks can only come from
            // the app's load after login.
            AppRun.post("wardrobe/wardrobeCdInsert", "userId", openId(user), "cdtime", year + "-" + month + "-" + day,
                    "time", "2020-01-01 10:00:00", "description", day == today ? "上班" : "周末出游", "id", "-1");
        }
        AppRun.loginDialog(main, user[0], user[1]);
        AppRun.until(() -> main.getAuthManager().isLoggedIn());

        final CalendarView calendar = (CalendarView) main.findViewById(R.id.calendarView);
        final TextView monthDay = (TextView) main.findViewById(R.id.tv_month_day);
        TextView lunar = (TextView) main.findViewById(R.id.tv_lunar);
        // After login the calendar is on today, which is labelled 今日 instead of with a weekday.
        assertEquals(month + "月" + today + "日", monthDay.getText().toString());
        assertEquals("今日", lunar.getText().toString());
        final ListView list = (ListView) main.findViewById(R.id.cdListView);
        AppRun.until(() -> marks(calendar).size() == 2 && AppRun.texts(list).contains("上班"));
        AppRun.settle();
        // The key is built the same way as the schemes keys: year*10000 + month*100 + day.
        assertTrue(marks(calendar).containsKey(String.valueOf(year * 10000 + month * 100 + other)));

        // Selecting the other marked day shows its date, weekday and outfits.
        tapDay(calendar, other);
        assertEquals(month + "月" + other + "日", monthDay.getText().toString());
        assertEquals(String.valueOf(year), ((TextView) main.findViewById(R.id.tv_year)).getText().toString());
        assertTrue(lunar.getText().toString().startsWith("星期"));
        AppRun.until(() -> AppRun.texts(list).contains("周末出游"));
        AppRun.settle();

        // The month label opens the year view; a month there goes back to the month view.
        monthDay.performClick();
        assertEquals(String.valueOf(year), monthDay.getText().toString());
        assertEquals(View.GONE, lunar.getVisibility());
        // A tap at the bottom-right corner of the year grid picks December. The day shown is today
        // when December is the current month, otherwise the 1st.
        swipe(calendar, calendar.getWidth() - 1, calendar.getHeight() - 1, calendar.getWidth() - 1, calendar.getHeight() - 1);
        assertEquals("12月" + (month == 12 ? today : 1) + "日", monthDay.getText().toString());
        // December lists today's outfit only when it is the current month, which gives 1 row or 0.
        AppRun.until(() -> list.getAdapter().getCount() == (month == 12 ? 1 : 0));
        AppRun.settle();

        // Next January shown: an outfit added there is marked when the tab comes back.
        swipe(calendar, 300, 100, 20, 100);
        assertEquals("1月1日", monthDay.getText().toString());
        AppRun.settle();
        // This outfit is added at the server behind the app's back, so its mark can only appear if
        // the tab reloads when it comes back.
        AppRun.post("wardrobe/wardrobeCdInsert", "userId", openId(user), "cdtime", (year + 1) + "-1-20",
                "time", "2020-01-01 10:00:00", "description", "新年", "id", "-1");
        AppRun.backTo(main);
        // (year + 1) * 10000 + 120 is the key for 20 January of the next year.
        AppRun.until(() -> marks(calendar).containsKey(String.valueOf((year + 1) * 10000 + 120)));
        AppRun.settle();

        // "Today" returns to today; a swipe up shrinks the calendar to a week, the month label expands it.
        main.findViewById(R.id.fl_current).performClick();
        assertEquals(month + "月" + today + "日", monthDay.getText().toString());
        assertEquals("今日", lunar.getText().toString());
        AppRun.until(() -> AppRun.texts(list).contains("上班"));
        AppRun.settle();
        CalendarLayout layout = (CalendarLayout) main.findViewById(R.id.calendarLayout);
        // This is an upward drag from y=200 to y=20 over the calendar.
        swipe(calendar, 100, 200, 100, 20);
        assertFalse(layout.isExpand());
        monthDay.performClick();
        assertTrue(layout.isExpand());

        // A tap on an outfit opens it for editing.
        tapDay(calendar, other);
        AppRun.until(() -> AppRun.texts(list).contains("周末出游"));
        // Clicking row 0 with its child view behaves as a tap on the first outfit.
        list.performItemClick(list.getChildAt(0), 0, 0);
        MyWearAddActivity edit = AppRun.follow(main);
        assertEquals("周末出游", ((TextView) edit.findViewById(R.id.cdDesc)).getText().toString());
        // The outfit opened from the list is an existing one, and its delete button is visible.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteCdBtn).getVisibility());
        AppRun.settle();

        // Logging out empties the day list and the marks.
        main.findViewById(R.id.loginOutBtn).performClick();
        // Both the list and the marks must be empty right after the click, with no wait.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(marks(calendar).isEmpty());

        // The server can't be reached and the user leaves while a day loads: the late failure finds no screen.
        StubServer.stop();
        tapDay(calendar, today);
        AppRun.leave(main);
        AppRun.settle();
        // The server is started again so the tests that follow find it running.
        StubServer.start();
    }

    @Test
    public void addEditAndDeleteAnOutfit() throws Exception {
        final WelcomeIndexActivity main = AppRun.loggedIn();
        String uid = GarmentsTest.openId();
        JSONObject coat = garment(uid, 1, "风衣", "300", 1).getJSONObject(0);
        JSONObject shoes = garment(uid, wardrobe(uid), "跑鞋", "99", 2).getJSONObject(0);
        GregorianCalendar now = new GregorianCalendar();
        String today = now.get(GregorianCalendar.YEAR) + "-" + (now.get(GregorianCalendar.MONTH) + 1) + "-"
                + now.get(GregorianCalendar.DAY_OF_MONTH);

        main.findViewById(R.id.cdLinearBtn).performClick();
        main.findViewById(R.id.addWearImage).performClick();
        MyWearAddActivity add = AppRun.follow(main);
        // The add button passes today's date in the cdtime extra as year-month-day with no zero
        // padding.
        assertEquals(today, add.getIntent().getStringExtra("cdtime"));
        add.findViewById(R.id.cdAddSaveBtn).performClick();
        assertEquals("请添加整体穿搭图片", ShadowToast.getTextOfLatestToast());

        // A photo from the gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera and storage permissions are granted up front, so the photo dialog starts the
        // gallery or camera intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.findViewById(R.id.cdImage).performClick();
        // photo_a starts a gallery ACTION_PICK; photo_p further down starts the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_a).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(Environment.getExternalStorageDirectory(), "outfit.png");
        png(photo);
        // The gallery result carries a file: URI to the PNG that was just written.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(((ImageView) add.findViewById(R.id.cdImage)).getDrawable() instanceof BitmapDrawable);

        // Slot 1: the shoes from the custom wardrobe; slot 2: the same shoes again are refused, the coat is taken.
        pick(add, 0, 7);
        // The shoes are already in slot 0, so picking them again for slot 1 is refused with a
        // toast.
        pick(add, 1, 7);
        assertEquals("该图片已经存在，请重新选择！", ShadowToast.getTextOfLatestToast());
        pick(add, 1, 0);
        // A filled slot offers remove or re-pick: slot 1 emptied, slot 2 re-picked with the shoes.
        RecyclerView slots = (RecyclerView) add.findViewById(R.id.smallImageListView);
        // On a filled slot, the dialog's positive button empties it, and the negative button
        // reopens the picker, which pickIn then drives.
        clickRow(slots, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        clickRow(slots, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the picker's start be posted before pickIn follows it.
        shadowOf(Looper.getMainLooper()).idle();
        pickIn(add, 7);

        add.findViewById(R.id.cdAddSaveBtn).performClick();
        final MyWearAddActivity added = add;
        // A successful save finishes the outfit screen, so that is what the test waits for.
        AppRun.until(() -> added.isFinishing());

        // Back on the calendar: the day lists the outfit (default description, slot 2 and its garment id)
        // and the month marks today.
        AppRun.backTo(main);
        final ListView list = (ListView) main.findViewById(R.id.cdListView);
        final CalendarView calendar = (CalendarView) main.findViewById(R.id.calendarView);
        // One row and one mark: the outfit saved for today.
        AppRun.until(() -> list.getAdapter().getCount() == 1 && marks(calendar).size() == 1);
        assertTrue(AppRun.texts(list).contains("未添加描述"));
        JSONObject entry = (JSONObject) list.getAdapter().getItem(0);
        // Slot 0 was emptied, so image1 is empty. Slot 2 holds the shoes' image, and ywId lists
        // only the shoes' id.
        assertEquals("", entry.getString("image1"));
        assertEquals(shoes.getString("image"), entry.getString("image2"));
        assertEquals(shoes.getString("id"), entry.getString("ywId"));

        // Edit: a new description, the coat added in slot 3, a camera photo replaced by one from the gallery.
        list.performItemClick(list.getChildAt(0), 0, 0);
        final MyWearAddActivity edit = AppRun.follow(main);
        ((TextView) edit.findViewById(R.id.cdDesc)).setText("通勤");
        // Slot index 2 is the third slot; the coat comes from type row 0.
        pick(edit, 2, 0);
        edit.findViewById(R.id.cdImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_p).performClick();
        Intent camera = shadowOf(edit).getNextStartedActivity();
        // The camera writes the file behind the app's FileProvider address (external-path "external").
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().substring("/external".length());
        // The PNG is written at the path the URI names, so the RESULT_OK below finds a photo
        // there.
        png(new File(Environment.getExternalStorageDirectory(), path));
        // The camera result carries no data; the photo is the file named in EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        edit.findViewById(R.id.cdImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_a).performClick();
        // (from a provider that gives no file path: a copy of it is uploaded)
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                android.support.v4.content.FileProvider.getUriForFile(edit, "com.belrenex.wardrobe.fileprovider", photo)));
        edit.findViewById(R.id.cdAddSaveBtn).performClick();
        AppRun.until(() -> edit.isFinishing());
        AppRun.backTo(main);
        AppRun.until(() -> AppRun.texts(list).contains("通勤"));
        JSONObject edited = (JSONObject) list.getAdapter().getItem(0);
        // The same id means the edit updated the outfit instead of adding one. The image name
        // differs because a new photo was uploaded.
        assertEquals(entry.getInt("id"), edited.getInt("id"));
        assertFalse(entry.getString("image").equals(edited.getString("image")));
        assertTrue(edited.getString("image").endsWith(".png"));
        // ywId lists the garment ids comma-separated in slot order: the shoes first, then the
        // coat.
        assertEquals(shoes.getString("id") + "," + coat.getString("id"), edited.getString("ywId"));

        // Edit without a new photo: the update keeps the image; the shoes removed, the coat's id stays.
        AppRun.settle();
        list.performItemClick(list.getChildAt(0), 0, 0);
        final MyWearAddActivity update = AppRun.follow(main);
        ((TextView) update.findViewById(R.id.cdDesc)).setText("加班");
        // Slot index 1 holds the shoes; the positive button removes them and leaves the coat.
        clickRow((RecyclerView) update.findViewById(R.id.smallImageListView), 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        update.findViewById(R.id.cdAddSaveBtn).performClick();
        AppRun.until(() -> update.isFinishing());
        AppRun.backTo(main);
        AppRun.until(() -> AppRun.texts(list).contains("加班"));
        // No new photo was chosen, so the image name stays the one from the previous edit.
        assertEquals(edited.getString("image"), ((JSONObject) list.getAdapter().getItem(0)).getString("image"));
        assertEquals(coat.getString("id"), ((JSONObject) list.getAdapter().getItem(0)).getString("ywId"));

        // Delete; an edit opened before it then can't be saved, and says so.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Two edit screens are opened on the same outfit. The first is saved only after the second
        // has deleted the outfit.
        final MyWearAddActivity stale = AppRun.follow(main);
        list.performItemClick(list.getChildAt(0), 0, 0);
        final MyWearAddActivity delete = AppRun.follow(main);
        delete.findViewById(R.id.deleteCdBtn).performClick();
        AppRun.until(() -> delete.isFinishing());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        stale.findViewById(R.id.cdAddSaveBtn).performClick();
        AppRun.until(() -> stale.isFinishing());
        // The failed save's answer and toast are drained before the latest toast is read.
        AppRun.settle();
        assertEquals("保存失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
        AppRun.backTo(main);
        // After the delete, the day list and the month marks are both empty again.
        AppRun.until(() -> list.getAdapter().getCount() == 0 && marks(calendar).isEmpty());
    }
}
