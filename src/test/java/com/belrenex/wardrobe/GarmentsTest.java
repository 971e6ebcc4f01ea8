/*
 * Exercises the garment screens end to end under Robolectric, with native graphics so bitmaps are
 * really encoded and decoded. It covers the main screen's category tiles, a category's list and
 * its selection bar, adding and editing a garment, the detail screen and the liked list. Test data
 * goes straight to the stub server over HTTP through call and garment. What the app saved is
 * checked by fetching the user's list with stored and searching the raw JSON text. The helpers
 * row, tick, shared and photo drive the UI as a user would and return what the app started or
 * showed.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.*;

import com.belrenex.wardrobe.activity.*;
import com.belrenex.wardrobe.view.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import okhttp3.*;
import stubs.server.StubServer;

/** Category tiles, category list, add / edit, garment detail, liked list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarmentsTest {

    /**
     * Runs after every test so work a test left pending gets AppRun.settle before the next one.
     */
    @After
    public void settle() {
        AppRun.settle();
    }

    /**
     * The logged-in user's id as the app keeps it in its wardrobe preferences. It is empty when no
     * one is logged in, and goes into request URLs as it is.
     */
    static String openId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wardrobe", Context.MODE_PRIVATE).getString("openId", "");
    }

    static String call(String path, RequestBody body) throws Exception {
        // Always the stub server's base URL; a GET when body is null, otherwise a POST of body.
        Request.Builder request = new Request.Builder().url("http://wardrobe-server.example:65505/fliao_web/" + path);
        // Runs synchronously on the test thread with a new client each time, and returns the whole
        // response body as text.
        return new OkHttpClient().newCall((body == null ? request : request.post(body)).build()).execute().body().string();
    }

    static String stored(Object type) throws Exception {
        // type is an Object so that both a fixed type number and a custom wardrobe's id string
        // fit.
        return call("wardrobe/getWardrobeList?userId=" + openId() + "&typeId=" + type, null);
    }

    /** Test data straight at the server: a garment of the user. */
    static void garment(String userId, int type, String name, boolean liked) throws Exception {
        // Always id -1, with the same buy time, description, price and colour, which the detail
        // test reads back.
        AppRun.post("wardrobe/wardrobeInsert", "userId", userId, "wardrobeTypeId", "" + type, "name", name, "time", "1",
                "buyTime", "2025-1-2", "description", "短款", "season", "1", "scene", "1", "price", "99", "color", "红", "id", "-1");
        if (liked) {
            // The greedy leading .* and the [^}]* keep the match inside one JSON object, so this
            // takes the id from the object holding this name. If nothing matches, replaceAll
            // returns the whole list unchanged.
            String id = stored(type).replaceAll(".*\"id\":(\\d+),[^}]*\"name\":\"" + name + "\".*", "$1");
            // like=1 marks the garment liked on the server.
            call("wardrobe/wardrobeLikeUpdate?userId=" + userId + "&id=" + id + "&like=1", null);
        }
    }

    /** The row's view, scrolled to and laid out (one frame). */
    static View row(RecyclerView list, int position) {
        // Scrolling first gives the position a view holder. The 20 ms idle runs a layout frame, so
        // the lookup below does not return null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    static int rows(Activity activity, int list) {
        // Counts the adapter's items, not the laid-out children.
        return list(activity, list).getAdapter().getItemCount();
    }

    static boolean shown(Activity activity, int id) {
        // Looks at the view's own visibility only, unlike isShown, which also checks its parents.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static CommonWardrobeListActivity openTile(WelcomeIndexActivity main, int position) {
        // Tile position, not type number: the tests pair tile 0 with type 1, tile 1 with 2 and
        // tile 3 with 4.
        row(list(main, R.id.wardrobeRecyclerview), position).performClick();
        return AppRun.follow(main);
    }

    /** A tap on a row's checkbox the way a finger does it (pressed while clicked). */
    static void tick(RecyclerView list, int position) {
        // performClick toggles the box and calls its listeners. It sits between the two setPressed
        // calls, so the box is pressed while they run.
        CheckBox box = (CheckBox) row(list, position).findViewById(R.id.commonBox);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /** Taps the share button; the text the app hands to the share chooser. */
    static String shared(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // The tap starts a chooser whose EXTRA_INTENT holds the share intent. If nothing was
        // started this is null and the next line throws.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tilesShowCountsAfterLoginAndOpenLists() throws Exception {
        // Index 0 and 1 of the new user's details go to the login dialog below.
        String[] user = AppRun.newUser();
        // One garment of type 2, so that tile later reads (1).
        garment(WearDiaryTest.openId(user), 2, "牛仔裤", false);

        final WelcomeIndexActivity main = AppRun.mainScreen();
        final View screen = main.getWindow().getDecorView();
        // Tile names show before login, but without counts.
        AppRun.until(() -> AppRun.texts(screen).contains("外套") && AppRun.texts(screen).contains("自定义"));
        // Drains every start so far, so the null check after the tile tap sees only what the tap
        // started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's location permission request
        }
        // Logged out, a tile tap opens the login dialog instead of a list.
        row(list(main, R.id.wardrobeRecyclerview), 0).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.emailLogin));
        assertNull(shadowOf(main).getNextStartedActivity());

        AppRun.loginDialog(main, user[0], user[1]);
        // Counts appear only after login: type 2 has its one garment.
        AppRun.until(() -> AppRun.texts(screen).contains("裤子(1)"));
        assertTrue(AppRun.texts(screen).containsAll(java.util.Arrays.asList("外套(0)", "包包(0)", "自定义")));
        CommonWardrobeListActivity list = openTile(main, 1);
        assertEquals("2", list.getIntent().getStringExtra("wardrobeType"));
        assertEquals("分类列表(裤子)", text(list.getWindow().getDecorView(), R.id.listTitle));
        // Tile 7, the last, opens the custom wardrobe screen rather than a category list.
        row(list(main, R.id.wardrobeRecyclerview), 7).performClick();
        assertEquals(WardrobeCustomizeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.loginOutBtn).performClick();
        // After logout the tiles go back to bare names, with no counts.
        AppRun.until(() -> AppRun.texts(screen).contains("裤子"));
        assertFalse(AppRun.texts(screen).contains("裤子(1)"));
    }

    @Test
    public void categoryListSelectionBar() throws Exception {
        final CommonWardrobeListActivity list = openTile(AppRun.loggedIn(), 0);
        // The empty tip shows while the type holds no garments.
        AppRun.until(() -> shown(list, R.id.commonWardrobeTip));
        garment(openId(), 1, "风衣", false);
        garment(openId(), 1, "夹克", false);
        garment(openId(), 2, "长裤", false);
        // SwipeRefreshLayout keeps its listener in a private field. Reflection reads it so the
        // test can refresh without a swipe gesture.
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) pulled.get(
                list.findViewById(R.id.wardrobeSwipeRefreshLayout));
        refresh.onRefresh();
        // Two rows, because the third garment is type 2 and stays out of this type-1 list.
        AppRun.until(() -> rows(list, R.id.commonWardrobeRecyclerview) == 2);
        assertFalse(shown(list, R.id.commonWardrobeTip));

        RecyclerView rv = list(list, R.id.commonWardrobeRecyclerview);
        list.findViewById(R.id.switchColumn).performClick();
        // switchColumn turns the grid into two columns.
        assertEquals(2, ((StaggeredGridLayoutManager) rv.getLayoutManager()).getSpanCount());

        row(rv, 0).performLongClick();
        AppRun.until(() -> shown(list, R.id.fileLongOperLinear));
        // A pull to refresh reloads the list without its ticks: the selection bar goes with them.
        refresh.onRefresh();
        AppRun.settle();
        assertFalse(shown(list, R.id.fileLongOperLinear));
        row(rv, 0).performLongClick();
        AppRun.until(() -> shown(list, R.id.fileLongOperLinear));
        View screen = list.getWindow().getDecorView();
        // The long-pressed row counts as the first selection.
        assertEquals("已选择:(1)", text(screen, R.id.fileSelectedText));
        tick(rv, 1);
        assertEquals("已选择:(2)", text(screen, R.id.fileSelectedText));
        // Edit works on one garment only: it is disabled with 2 or 0 selected and enabled with
        // exactly 1.
        assertFalse(list.findViewById(R.id.fileEditBtn).isEnabled());
        // Each selected garment's name, two spaces and a link, one per line, in list order.
        assertTrue(shared(list, R.id.fileShareBtn).matches("(?s)风衣  http.*\n夹克  http.*\n"));
        // Unticking both keeps the bar open at 0.
        tick(rv, 0);
        tick(rv, 1);
        assertEquals("已选择:(0)", text(screen, R.id.fileSelectedText));
        assertFalse(list.findViewById(R.id.fileEditBtn).isEnabled());
        tick(rv, 0);
        assertTrue(list.findViewById(R.id.fileEditBtn).isEnabled());
        list.findViewById(R.id.fileEditBtn).performClick();
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra("item").contains("风衣"));

        row(rv, 0).performLongClick();
        // Cancel closes the bar, so the next long press starts a new selection of one.
        list.findViewById(R.id.fileCancelBtn).performClick();
        AppRun.until(() -> !shown(list, R.id.fileLongOperLinear));
        row(rv, 1).performLongClick();
        // Only row 1 is selected, so only that garment goes, on the server as well, as the check
        // against stored(1) shows.
        list.findViewById(R.id.fileDeleteBtn).performClick();
        AppRun.until(() -> rows(list, R.id.commonWardrobeRecyclerview) == 1 && !shown(list, R.id.fileLongOperLinear));
        assertTrue(stored(1).contains("风衣") && !stored(1).contains("夹克"));

        StubServer.stop();
        try {
            // With the server down, a refresh ends in the connection-failure toast.
            refresh.onRefresh();
            AppRun.until(() -> "连接服务器失败！".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.start();
        }
    }

    /** Taps the photo (permissions granted) and the dialog's button {@code which}; the intent started. */
    static Intent photo(AddWardrobeActivity add, int which) {
        // Set before the tap so the app finds storage mounted and both permissions granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.findViewById(R.id.wardrobeImage).performClick();
        // which is photo_p for the camera or photo_a for the gallery, as the tests use them.
        ShadowDialog.getLatestDialog().findViewById(which).performClick();
        // Null if the tap started nothing.
        return shadowOf(add).getNextStartedActivity();
    }

    /** Writes a real 8x8 PNG where the camera or gallery would have one. */
    static File png(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the folders the path names, so the stream can open.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A gallery pick of a fresh PNG; checks the photo is shown (the app decodes it at half size). */
    static void pick(AddWardrobeActivity add, String name) throws Exception {
        Intent pick = photo(add, R.id.photo_a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result hands back a file URI to the PNG just written.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("Pictures/" + name))));
        // 8 pixels wide decoded at half size gives 4.
        assertEquals(4, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.wardrobeImage)).getDrawable()).getBitmap().getWidth());
    }

    static void type(Activity activity, int field, String text) {
        ((CustomeEditText3) activity.findViewById(field)).setText(text);
    }

    static void save(final AddWardrobeActivity add) {
        add.findViewById(R.id.addSaveBtn).performClick();
        // Waits until the activity is finishing, which the tests expect after both a successful
        // and a refused save.
        AppRun.until(() -> add.isFinishing());
    }

    @Test
    public void addByGalleryThenEdit() throws Exception {
        final CommonWardrobeListActivity list = openTile(AppRun.loggedIn(), 0);
        list.findViewById(R.id.wardrobeAdd).performClick();
        AddWardrobeActivity add = AppRun.follow(list);
        // Tile 0's type is passed on as the string "1".
        assertEquals("1", add.getIntent().getStringExtra("wardrobeType"));
        // A camera photo first, then one from the gallery: the one shown is the one uploaded.
        Intent camera = photo(add, R.id.photo_p);
        // The camera's output URI path starts /external/; dropping that prefix gives the path
        // under external storage where png writes.
        png(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().replaceFirst("^/external/", ""));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        // From a provider that gives no file path (no DATA column): a copy of the picked image is uploaded.
        Uri picked = android.support.v4.content.FileProvider.getUriForFile(add, "com.belrenex.wardrobe.fileprovider", png("Pictures/pick.png"));
        shadowOf(add).receiveResult(photo(add, R.id.photo_a), Activity.RESULT_OK, new Intent().setData(picked));
        type(add, R.id.wardrobeName, "风衣");
        type(add, R.id.wardrobeDescription, "长款");
        type(add, R.id.wardrobePrice, "399");
        type(add, R.id.wardrobeColor, "卡其");
        CustomeEditText4 buyTime = (CustomeEditText4) add.findViewById(R.id.wardrobeBuyTime);
        buyTime.findViewById(R.id.custome_calendar4).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so 2 is March. The field then reads 2025-3-5, with no leading
        // zeros.
        picker.updateDate(2025, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2025-3-5", buyTime.getText());
        add.findViewById(R.id.seasonBtn3).performClick();
        add.findViewById(R.id.sceneBtn2).performClick();
        save(add);
        // Result code 2 is what the list is handed below to make it reload.
        assertEquals(2, shadowOf(add).getResultCode());
        String saved = stored(1);
        // In the JSON, season is a number and scene is a string. The upload path ends .png, the
        // gallery image's type, so the camera photo was replaced.
        for (String part : new String[]{"\"name\":\"风衣\"", "\"description\":\"长款\"", "\"price\":\"399\"",
                "\"buyTime\":\"2025-3-5\"", "\"color\":\"卡其\"", "\"season\":3", "\"scene\":\"2\"", "/upload/", ".png\""}) {
            assertTrue(saved, saved.contains(part));
        }
        // The finished activity's result is delivered to the list by hand.
        shadowOf(list).receiveResult(add.getIntent(), 2, null);
        AppRun.until(() -> rows(list, R.id.commonWardrobeRecyclerview) == 1);

        final RecyclerView rv = list(list, R.id.commonWardrobeRecyclerview);
        row(rv, 0).performLongClick();
        list.findViewById(R.id.fileEditBtn).performClick();
        add = AppRun.follow(list);
        assertEquals("风衣", ((CustomeEditText3) add.findViewById(R.id.wardrobeName)).getText());
        assertTrue(((CustomeButton) add.findViewById(R.id.seasonBtn3)).isSelected());
        type(add, R.id.wardrobeName, "长风衣");
        save(add);
        shadowOf(list).receiveResult(add.getIntent(), 2, null);
        AppRun.until(() -> "长风衣".equals(text(row(rv, 0), R.id.commonWName)));
        assertEquals(1, rows(list, R.id.commonWardrobeRecyclerview));
        // The image path from the first save is still there, so an edit without a new photo keeps
        // the old one.
        assertTrue(stored(1).contains(saved.replaceAll(".*(/upload/[^\"]*).*", "$1")));

        // Deleted elsewhere while being edited: the server refuses the update, and the app says so.
        row(rv, 0).performLongClick();
        list.findViewById(R.id.fileEditBtn).performClick();
        add = AppRun.follow(list);
        // Deletes the only type-1 garment on the server behind the open edit screen.
        call("wardrobe/wardrobeDelete?userId=" + openId() + "&id=" + stored(1).replaceAll(".*\"id\":(\\d+).*", "$1"), null);
        save(add);
        assertEquals("保存失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
        // Not 2, so a list given this result would not reload.
        assertNotEquals(2, shadowOf(add).getResultCode());
    }

    @Test
    public void addRulesCameraDefaultsAndFailure() throws Exception {
        CommonWardrobeListActivity list = openTile(AppRun.loggedIn(), 3);
        list.findViewById(R.id.wardrobeAdd).performClick();
        AddWardrobeActivity add = AppRun.follow(list);
        assertEquals("season", ((CustomeButton) add.findViewById(R.id.seasonBtn1)).getCustomeTag()); // selected in the layout
        type(add, R.id.wardrobeName, "丝巾");
        add.findViewById(R.id.addSaveBtn).performClick();
        // Without a photo, save is refused and the screen stays open.
        assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The camera cancelled: its file was never written, so there is still no photo to save.
        shadowOf(add).receiveResult(photo(add, R.id.photo_p), Activity.RESULT_CANCELED, null);
        // Cleared so the next check sees a new toast, not the one left from the first attempt.
        ShadowToast.reset();
        add.findViewById(R.id.addSaveBtn).performClick();
        assertEquals("请添加图片", ShadowToast.getTextOfLatestToast());

        Intent camera = photo(add, R.id.photo_p);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belrenex.wardrobe.fileprovider", output.getAuthority());
        png(output.getPath().replaceFirst("^/external/", ""));
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera photo is decoded at half size too: 8 becomes 4.
        assertEquals(4, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.wardrobeImage)).getDrawable()).getBitmap().getWidth());
        // An empty name, like every untouched field, is saved with a default.
        type(add, R.id.wardrobeName, "");
        save(add);
        // The default buy time is today in yyyy-MM-dd, with leading zeros, unlike the picker's
        // output.
        String saved = stored(4), today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // season 1 is the layout's preselected button, and the camera photo is uploaded as .jpg.
        for (String part : new String[]{"\"name\":\"未命名\"", "\"description\":\"未添加描述\"", "\"price\":\"0\"",
                "\"buyTime\":\"" + today + "\"", "\"color\":\"未添加颜色\"", "\"season\":1", "\"scene\":\"1\"", ".jpg"}) {
            assertTrue(saved, saved.contains(part));
        }

        list.findViewById(R.id.wardrobeAdd).performClick();
        add = AppRun.follow(list);
        // The gallery photo goes in first. The cancelled camera afterwards must not clear it, as
        // the connection toast (and not the missing-photo toast) shows below.
        pick(add, "pick2.png");
        // The camera opened with no storage mounted (no file for it to write), then cancelled.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        add.findViewById(R.id.wardrobeImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_p).performClick();
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        StubServer.stop();
        try {
            save(add);
            assertEquals("连接服务器失败,请稍后重试!", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void detailLikeMoveAndSave() throws Exception {
        WelcomeIndexActivity main = AppRun.loggedIn();
        garment(openId(), 1, "风衣", false);
        // A custom wardrobe; its id is kept so its list can be read at the end.
        String travel = CustomWardrobesTest.wardrobe("旅行", "");
        final CommonWardrobeListActivity list = openTile(main, 0);
        AppRun.until(() -> rows(list, R.id.commonWardrobeRecyclerview) == 1);
        row(list(list, R.id.commonWardrobeRecyclerview), 0).performClick();
        final WardrobeImageShowActivity show = AppRun.follow(list);
        View screen = show.getWindow().getDecorView();
        assertEquals("风衣", text(screen, R.id.imageShowName));
        // Name, description, buy time, price with ￥, and colour, taken from the values garment
        // posts.
        assertEquals("名称：风衣\n描述：短款\n购买时间：2025-1-2\n价格：￥99\n颜色：红", text(screen, R.id.imageShowDesc));
        // Tapping the image flips the description's visibility, whatever it started as.
        boolean described = shown(show, R.id.imageShowDesc);
        show.findViewById(R.id.wardrobeImageShow).performClick();
        assertEquals(!described, shown(show, R.id.imageShowDesc));

        final View star = show.findViewById(R.id.starImageView);
        star.performClick();
        // The star's tag tracks the liked state.
        AppRun.until(() -> "star_select".equals(star.getTag()));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(call("wardrobe/getWardrobeStarList?userId=" + openId(), null).contains("风衣"));
        star.performClick();
        AppRun.until(() -> "star".equals(star.getTag()));
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        // Unliking leaves the server's liked list empty.
        assertEquals("[]", call("wardrobe/getWardrobeStarList?userId=" + openId(), null));

        show.findViewById(R.id.wardrobeImageShow).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载图片到本地", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> "图片下载成功".equals(ShadowToast.getTextOfLatestToast()));
        // As with the feed's image save, exactly one non-empty file under Pictures/wardrobe.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/wardrobe").listFiles();
        assertTrue(files.length == 1 && files[0].length() > 0);

        // Position 0 is the garment's own type, so the move is refused and the screen stays open.
        move(show, 0, "外套");
        AppRun.until(() -> "衣物已在该衣橱中".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(show.isFinishing());
        // Position 7 is the custom wardrobe; a move there finishes the screen.
        move(show, 7, "旅行");
        AppRun.until(() -> show.isFinishing());
        assertEquals("迁移成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(travel).contains("风衣"));
    }

    /** Taps the type at {@code position} in the move dialog (7 fixed types, then the custom one). */
    static void move(WardrobeImageShowActivity show, int position, String name) {
        show.findViewById(R.id.moveImageView).performClick();
        final RecyclerView types = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.moveYwTypeList);
        // Waits for the dialog's list to load before any row is read.
        AppRun.until(() -> types.getAdapter().getItemCount() == 8);
        assertEquals(name, text(row(types, position), R.id.wardrobeTypeText));
        row(types, position).performClick();
    }

    @Test
    public void likedListSelectionBar() throws Exception {
        WelcomeIndexActivity main = AppRun.loggedIn();
        // Two liked and one not, so the liked list holds 2.
        garment(openId(), 1, "风衣", true);
        garment(openId(), 2, "长裤", true);
        garment(openId(), 5, "草帽", false);
        main.findViewById(R.id.myLikeLinear).performClick();
        final MyLikeActivity like = AppRun.follow(main);
        AppRun.until(() -> rows(like, R.id.likeWardrobeRecyclerview) == 2);
        final RecyclerView rv = list(like, R.id.likeWardrobeRecyclerview);

        row(rv, 0).performLongClick();
        AppRun.until(() -> shown(like, R.id.likeLongOperLinear));
        AppRun.backTo(like); // back from a garment's detail: the list reloads without its ticks
        AppRun.settle();
        assertFalse(shown(like, R.id.likeLongOperLinear));
        row(rv, 0).performLongClick();
        // Row 0 is already ticked by the long press, so ticking row 1 makes 2.
        tick(rv, 1);
        View screen = like.getWindow().getDecorView();
        assertEquals("已选择:(2)", text(screen, R.id.likeSelectedText));
        assertFalse(like.findViewById(R.id.likeEditBtn).isEnabled());
        assertTrue(shared(like, R.id.likeShareBtn).matches("(?s)风衣  http.*\n长裤  http.*\n"));
        tick(rv, 0);
        tick(rv, 1);
        assertFalse(like.findViewById(R.id.likeEditBtn).isEnabled());
        // Leaves row 1 alone selected, so edit opens that garment, of type 2.
        tick(rv, 1);
        like.findViewById(R.id.likeEditBtn).performClick();
        AddWardrobeActivity add = AppRun.follow(like);
        assertEquals("2", add.getIntent().getStringExtra("wardrobeType"));
        type(add, R.id.wardrobeName, "短裤");
        save(add);
        shadowOf(like).receiveResult(add.getIntent(), 2, null);
        // The edited garment shows its new name in place at row 1, and the bar closes.
        AppRun.until(() -> !shown(like, R.id.likeLongOperLinear) && "短裤".equals(text(row(rv, 1), R.id.commonWName)));

        row(rv, 0).performLongClick();
        like.findViewById(R.id.likeDeleteBtn).performClick();
        AppRun.until(() -> rows(like, R.id.likeWardrobeRecyclerview) == 1 && !shown(like, R.id.likeLongOperLinear));
        // Deleting from the liked list removes the garment on the server too.
        assertFalse(stored(1).contains("风衣"));
    }
}
