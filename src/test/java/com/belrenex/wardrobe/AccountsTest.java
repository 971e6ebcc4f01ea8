/*
 * Robolectric tests that drive the account flows end to end against a stub server: registration
 * with avatar choice and input checks, email login, start-up login by token, QQ and Weibo sign-in,
 * logout, switching user, and the me-tab settings. Before each test, the application's private
 * okHttpClient is replaced with one whose interceptor records every request in sent, so assertions
 * can check what was sent. Helpers open screens, fill CustomeEditText3 fields, read the latest
 * toast, and take the mailed verification code from the stub's outbox file. Native graphics mode
 * lets the tests encode and decode real PNG bitmaps.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.MyLikeActivity;
import com.belrenex.wardrobe.activity.RegisterActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.belrenex.wardrobe.view.CustomeEditText3;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okio.Buffer;

/** Register, email login, login by token, QQ / Weibo sign-in, logout, switch user, me tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    @After
    public void settle() {
        // Runs after every test, whether it passed or failed.
        AppRun.settle();
    }

    /** Every request the app sends: url, a space, the body as text. */
    private final List<String> sent = new CopyOnWriteArrayList<>();

    @Before
    public void recordRequests() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Reflection swaps the private field, so the field must stay named okHttpClient in
        // MainApplication. Every later getOkHttpClient call then returns the recording client.
        Field client = MainApplication.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        // newBuilder keeps the original client's settings and interceptors and adds this one.
        client.set(app, app.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            Request r = chain.request();
            Buffer body = new Buffer();
            if (r.body() != null) {
                // Copies the body into a Buffer so it can be logged as UTF-8 text. The request
                // itself is passed on unchanged.
                r.body().writeTo(body);
            }
            // A GET has no body, so its entry is the url followed by a trailing space.
            sent.add(r.url() + " " + body.readUtf8());
            return chain.proceed(r);
        }).build());
        // Marks external storage as mounted, so code that writes under getExternalStorageDirectory
        // goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * True only when a single recorded request contains every part. For example,
     * sent("user/register", email) needs both strings in the same entry, not spread over two.
     */
    private boolean sent(String... parts) {
        for (String s : sent) {
            boolean all = true;
            for (String p : parts) {
                all &= s.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 0 is MODE_PRIVATE, and this is the same "wardrobe" file the app reads openId and token
     * from.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("wardrobe", 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((CustomeEditText3) a.findViewById(id)).setText(value);
    }

    private static String toast() {
        // Returns "" when no toast has been shown since the last reset, so callers can poll with
        // isEmpty.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    /** Logged in: the login text hidden, the avatar shown, the me tab names the user, all four fragments told. */
    private void assertLoggedIn(WelcomeIndexActivity main, String source, String name) {
        // Waits first for the login state, then for the user insert and the three listing requests
        // (by wardrobe type, by season type and by month), each carrying the saved openId.
        AppRun.until(() -> main.getAuthManager().isLoggedIn());
        String openId = prefs().getString("openId", "");
        AppRun.until(() -> sent("wardrobeUserInsert", openId)
                && sent("fliao_web/wardrobe/getValueGroupByWardrobeType?userId=" + openId)
                && sent("wardrobe_web/wardrobe/getValueGroupBySeasonType?userId=" + openId)
                && sent("getWardrobeCdListByMonth?userId=" + openId));
        assertFalse(openId.isEmpty());
        assertFalse(prefs().getString("token", "").isEmpty());
        assertFalse(prefs().getString("expires", "").isEmpty());
        assertEquals(source, prefs().getString("source", ""));
        assertEquals(View.GONE, main.getUserLoginText().getVisibility());
        // The me tab shows the nickname after the 昵称： prefix.
        assertEquals("昵称：" + name, text(main, R.id.userRegistName));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginOutLinear).getVisibility());
    }

    /** The main screen, past the start-up login of a saved user (500 ms after start). */
    private static WelcomeIndexActivity start() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        // idleFor advances the paused main-looper clock by 600 ms, past the delay before the saved
        // user's login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return main;
    }

    private static RegisterActivity openRegister(WelcomeIndexActivity main) {
        main.findViewById(R.id.userLoginTextView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.userRigster).performClick();
        return AppRun.follow(main);
    }

    /** Taps the avatar, grants the permissions when asked (as the user would), picks {@code button} in the photo dialog. */
    private static Intent photoFrom(RegisterActivity reg, int button) {
        Dialog before = ShadowDialog.getLatestDialog();
        reg.findViewById(R.id.regUserImage).performClick();
        // No new dialog means the app asked for permissions instead. The test grants them in the
        // shadow application and replies with a default int array, whose zeros equal
        // PERMISSION_GRANTED.
        if (ShadowDialog.getLatestDialog() == before) {
            ShadowActivity.PermissionsRequest asked = shadowOf(reg).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            reg.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The choice in the photo dialog starts an activity for result. Its intent is returned so
        // the caller can answer with receiveResult.
        return shadowOf(reg).getNextStartedActivityForResult().intent;
    }

    private static void writePng(OutputStream out) throws Exception {
        try (OutputStream o = out) {
            // Writes a 64x64 PNG; try-with-resources closes the caller's stream.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    private static String mailedCode(String email) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(new File("target/stub-server/outbox.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.contains(email)) {
                // Keeps the last matching line, so the newest code wins when one address received
                // several mails. The regex keeps the six digits that follow 是.
                code = line.replaceAll(".*是 (\\d{6}).*", "$1");
            }
        }
        // null when the outbox has no line for this address.
        return code;
    }

    @Test
    public void registerWithCameraAvatar() throws Exception {
        WelcomeIndexActivity main = AppRun.mainScreen();
        RegisterActivity reg = openRegister(main);
        // nanoTime mod 1000000 gives a domain that differs from run to run, so the stub does not
        // treat the address as already registered.
        String email = "ab@reg" + System.nanoTime() % 1000000 + ".info"; // short before the @, long ending

        // Camera: the app hands the camera a FileProvider uri, then asks to crop the photo in place.
        Intent camera = photoFrom(reg, R.id.photo_p);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertTrue(out.getPath().endsWith("/wardrobe.jpg"));
        // A camera writes the photo itself when given EXTRA_OUTPUT, so the test writes the PNG to
        // that file and then returns RESULT_OK with no data.
        writePng(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "wardrobe.jpg")));
        shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, null);
        ImageView avatar = reg.findViewById(R.id.regUserImage);
        // The 64-pixel source ends up 32 pixels wide on the avatar after the crop result is
        // handled.
        assertEquals(32, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // Then one from the gallery: the one shown is the one uploaded.
        File gallery = new File(Environment.getExternalStorageDirectory(), "gallery.png");
        writePng(new FileOutputStream(gallery));
        shadowOf(reg).receiveResult(photoFrom(reg, R.id.photo_a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));

        // Code request: toast, the countdown runs in place of the button.
        set(reg, R.id.regEmailText, email);
        reg.findViewById(R.id.regGetCodeBtn).performClick();
        AppRun.until(() -> !toast().isEmpty());
        assertEquals("验证码获取成功，请查看邮箱接收。", toast());
        // Polls until the countdown text reads 59 seconds left.
        AppRun.until(() -> text(reg, R.id.regCodeTimerText).equals("验证码[59秒]过期"));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.regCodeTimerText).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.regGetCodeBtn).getVisibility());

        set(reg, R.id.regNameText, "新用户");
        set(reg, R.id.regPasswordText, "abc12345");
        set(reg, R.id.regPasswordAgain, "abc12345");
        set(reg, R.id.regcodeText, mailedCode(email));
        reg.findViewById(R.id.regSubmitBtn).performClick();
        // A successful registration finishes the register screen.
        AppRun.until(reg::isFinishing);
        assertEquals("注册成功,请登录", toast());
        // One multipart request must carry the email, the name and the gallery file's name
        // together.
        assertTrue(sent("user/register", email, "新用户", "filename=\"gallery.png\""));

        // The new user logs in with that address.
        ShadowToast.reset();
        AppRun.loginDialog(main, email, "abc12345");
        AppRun.until(() -> !toast().isEmpty());
        assertEquals("登录成功", toast());
        assertLoggedIn(main, "email", "新用户");
    }

    @Test
    public void registerChecksAndServerAnswers() throws Exception {
        RegisterActivity reg = openRegister(AppRun.mainScreen());
        // Each pair is the email typed and the toast expected. Both are refused before any request
        // is sent, as the next assertion checks.
        String[][] codeChecks = {{"", "邮箱不能为空"}, {"a@b", "邮箱格式错误"}};
        for (String[] c : codeChecks) {
            set(reg, R.id.regEmailText, c[0]);
            reg.findViewById(R.id.regGetCodeBtn).performClick();
            assertEquals(c[1], toast());
        }
        assertFalse(sent("getEmailCode"));
        // An input whose layout sets enabled="false" takes no typing.
        CustomeEditText3 off = new CustomeEditText3(reg, Robolectric.buildAttributeSet().addAttribute(R.attr.enabled, "false").build());
        assertFalse(off.findViewById(R.id.custome_editorText3).isEnabled());

        set(reg, R.id.regNameText, "新用户");
        set(reg, R.id.regEmailText, "abcd@test.cn");
        set(reg, R.id.regPasswordText, "abc12345");
        set(reg, R.id.regPasswordAgain, "abc12345");
        set(reg, R.id.regcodeText, "123456");
        reg.findViewById(R.id.regSubmitBtn).performClick();
        // Every text field is filled but no avatar has been chosen yet, and the submit is refused
        // with the required-field toast.
        assertEquals("必填项不能为空", toast());

        // A gallery answer that names no file: no avatar to upload.
        Intent pick = photoFrom(reg, R.id.photo_a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(Environment.getExternalStorageDirectory(), "gallery.png");
        png.getParentFile().mkdirs();
        writePng(new FileOutputStream(png));
        // A MediaStore uri with no file behind it in this environment, so the app gets no usable
        // path and keeps no avatar.
        Uri noFile = Uri.parse("content://media/external/images/media/7");
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(noFile));
        reg.findViewById(R.id.regSubmitBtn).performClick();
        assertEquals("用户头像不能为空", toast());
        // Nor a camera that was cancelled: its file was never written.
        shadowOf(reg).receiveResult(photoFrom(reg, R.id.photo_p), Activity.RESULT_CANCELED, null);
        // The toast is reset first, so the same message shown again still counts as new.
        ShadowToast.reset();
        reg.findViewById(R.id.regSubmitBtn).performClick();
        assertEquals("用户头像不能为空", toast());

        pick = photoFrom(reg, R.id.photo_a);
        // A file uri that does resolve, so the following rows reach the field checks.
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Each row gives the email, the password, the repeated password and the expected toast.
        String[][] checks = {{"abcd@", "abc12345", "abc12345", "邮箱格式错误"},
                {"abcd@test.cn", "abc12345", "abc12346", "两次密码不一致"},
                {"abcd@test.cn", "abcdefgh", "abcdefgh", "密码格式错误，长度至少8位，且必须由字母和数字组成"}};
        for (String[] c : checks) {
            set(reg, R.id.regEmailText, c[0]);
            set(reg, R.id.regPasswordText, c[1]);
            set(reg, R.id.regPasswordAgain, c[2]);
            reg.findViewById(R.id.regSubmitBtn).performClick();
            assertEquals(c[3], toast());
        }

        // The server's answers: 1 no code asked for, 2 wrong code, 3 code expired, 5 already registered.
        String fresh = "new" + System.nanoTime() % 1000000 + "@test.cn";
        set(reg, R.id.regEmailText, fresh);
        set(reg, R.id.regPasswordText, "abc12345");
        set(reg, R.id.regPasswordAgain, "abc12345");
        set(reg, R.id.regcodeText, "x");
        assertEquals("请求验证码和邮箱不匹配", submit(reg));
        // A code is now sent, but "x" is still typed, which gives the wrong-code answer.
        reg.findViewById(R.id.regGetCodeBtn).performClick();
        AppRun.until(() -> reg.findViewById(R.id.regGetCodeBtn).getVisibility() == View.GONE);
        assertEquals("验证码错误", submit(reg));
        set(reg, R.id.regcodeText, mailedCode(fresh));
        System.setProperty("stubs.server.codeMs", "-1"); // the server counts the code as expired at once
        try {
            assertEquals("验证码过期", submit(reg));
        } finally {
            // Clearing the property in finally gives later tests the normal expiry even if the
            // assertion fails.
            System.clearProperty("stubs.server.codeMs");
        }
        set(reg, R.id.regEmailText, AppRun.newUser()[0]);
        assertEquals("邮箱已经注册过", submit(reg));
    }

    private static String submit(RegisterActivity reg) {
        // Resets the toast, taps submit and waits for the server's answer toast.
        ShadowToast.reset();
        reg.findViewById(R.id.regSubmitBtn).performClick();
        AppRun.until(() -> !toast().isEmpty());
        return toast();
    }

    @Test
    public void emailLoginThroughDialog() throws Exception {
        String[] user = AppRun.newUser();
        WelcomeIndexActivity main = AppRun.mainScreen();
        Dialog dialog = AppRun.loginDialog(main, user[0], user[1]);
        AppRun.until(() -> "登录成功".equals(toast()));
        // A successful login closes the dialog.
        assertFalse(dialog.isShowing());
        assertLoggedIn(main, "email", "测试");
    }

    @Test
    public void emailLoginChecks() throws Exception {
        String[] user = AppRun.newUser();
        WelcomeIndexActivity main = AppRun.mainScreen();
        // Each row gives the account, the password and the expected toast. Only the last row
        // reaches the server, which refuses it.
        String[][] checks = {{"", user[1], "账号密码不能为空"}, {user[0], "", "账号密码不能为空"},
                {"abc", user[1], "邮箱格式错误"}, {user[0], "wrong1", "账号/密码错误"}};
        for (String[] c : checks) {
            ShadowToast.reset();
            Dialog dialog = AppRun.loginDialog(main, c[0], c[1]);
            AppRun.until(() -> !toast().isEmpty());
            assertEquals(c[2], toast());
            // A failed login leaves the dialog open. It is dismissed here so that the next row
            // opens a fresh one.
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
        assertFalse(main.getAuthManager().isLoggedIn());
        assertEquals("", prefs().getString("openId", ""));
    }

    @Test
    public void startupLoginByToken() throws Exception {
        AppRun.loggedIn();
        // start lets the start-up login with the saved token run, so the user is logged in without
        // opening the dialog.
        assertLoggedIn(start(), "email", "测试");

        // A token the server no longer knows (the user logged in elsewhere since).
        prefs().edit().putString("token", "stale").commit();
        ShadowToast.reset();
        WelcomeIndexActivity main = start();
        AppRun.until(() -> !toast().isEmpty());
        assertEquals("授权信息过期，请重新登录", toast());
        assertFalse(main.getAuthManager().isLoggedIn());
        // Once the token is refused, the login text goes back to 请登录.
        assertEquals("请登录", main.getUserLoginText().getText().toString());
    }

    @Test
    public void qqSignInAndStartupRelogin() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        main.findViewById(R.id.userLoginTextView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.qqLoginBtn).performClick();
        assertFalse(dialog.isShowing());
        assertLoggedIn(main, "qq", "QQ测试用户");
        assertEquals("登陆成功", toast());
        // Android hands the QQ activity's result back through the app's onActivityResult.
        shadowOf(main).callOnActivityResult(11101, Activity.RESULT_OK, new Intent());

        // Clearing sent makes the next assertLoggedIn prove that the restart sends its requests
        // again.
        sent.clear();
        assertLoggedIn(start(), "qq", "QQ测试用户");
    }

    @Test
    public void weiboSignInAndStartupRelogin() {
        WelcomeIndexActivity main = AppRun.mainScreen();
        main.findViewById(R.id.userLoginTextView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sinaLoginBtn).performClick();
        AppRun.until(() -> sent("https://api.weibo.com/2/users/show.json"));
        String uid = prefs().getString("openId", "");
        // The expected nickname ends with the last four characters of the Weibo uid.
        String name = "微博用户" + uid.substring(uid.length() - 4);
        assertLoggedIn(main, "sina", name);
        shadowOf(main).callOnActivityResult(32973, Activity.RESULT_OK, new Intent());

        sent.clear();
        assertLoggedIn(start(), "sina", name);

        // A token Weibo no longer takes: its user API answers an error, so no login.
        prefs().edit().putString("token", "stale").commit();
        sent.clear();
        ShadowToast.reset();
        WelcomeIndexActivity again = start();
        // Waits until the Weibo user API has been called with the stale token before checking the
        // outcome.
        AppRun.until(() -> sent("users/show.json?access_token=stale"));
        AppRun.settle();
        assertFalse(again.getAuthManager().isLoggedIn());
        assertEquals("请登录", again.getUserLoginText().getText().toString());
        assertEquals("授权信息过期，请重新登录", toast());
    }

    @Test
    public void logoutAndSwitchUser() throws Exception {
        String[] user = AppRun.newUser();
        WelcomeIndexActivity main = start();
        AppRun.loginDialog(main, user[0], user[1]);
        assertLoggedIn(main, "email", "测试");
        main.findViewById(R.id.loginOutBtn).performClick();
        // Runs the main-looper work that the logout posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getString("openId", ""));
        assertEquals("", prefs().getString("token", ""));
        assertEquals("", prefs().getString("source", ""));
        assertEquals("请登录", main.getUserLoginText().getText().toString());
        assertEquals(View.VISIBLE, main.getUserLoginText().getVisibility());
        assertEquals(View.GONE, main.getUserLoginImage().getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loginOutLinear).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.userRegistName).getVisibility());

        // Switch user: logs out, then opens the login dialog.
        AppRun.loginDialog(main, user[0], user[1]);
        AppRun.until(() -> main.getAuthManager().isLoggedIn());
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.userSwitchLayout).performClick();
        assertFalse(main.getAuthManager().isLoggedIn());
        assertEquals("", prefs().getString("openId", ""));
        Dialog login = ShadowDialog.getLatestDialog();
        // Expects a new dialog, still showing, that holds the login confirm button.
        assertTrue(login != before && login.isShowing() && login.findViewById(R.id.userLoginSureBtn) != null);
    }

    @Test
    public void meTabSettings() throws Exception {
        WelcomeIndexActivity main = AppRun.mainScreen();
        assertEquals("版本 1.3.0", text(main, R.id.settingTextVersion));
        assertEquals(Environment.getExternalStorageDirectory() + "/wardrobe", text(main, R.id.savePicPathTextView));
        int[] boxes = {R.id.photoCropBox, R.id.photoSaveBox, R.id.tbGoodAutoBox};
        String[] keys = {"photo_crop", "photo_save", "tb_auto"};
        for (int i = 0; i < boxes.length; i++) {
            main.findViewById(boxes[i]).performClick();
            // Each tap checks its box and stores true under the matching preference key.
            assertTrue(prefs().getBoolean(keys[i], false));
        }
        // Unchecks photo_save again, so the new screen must show exactly that one box cleared.
        main.findViewById(R.id.photoSaveBox).performClick();
        // A second main screen must read the checkbox states back from preferences.
        WelcomeIndexActivity again = AppRun.mainScreen();
        assertTrue(((CheckBox) again.findViewById(R.id.photoCropBox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.photoSaveBox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.tbGoodAutoBox)).isChecked());

        // The liked list asks for a login first, and opens once logged in.
        Dialog before = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.myLikeLinear).performClick();
        // A login dialog appears in place of the liked screen.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertFalse(started(again, MyLikeActivity.class));
        WelcomeIndexActivity main2 = AppRun.loggedIn();
        main2.findViewById(R.id.myLikeLinear).performClick();
        assertTrue(started(main2, MyLikeActivity.class));
    }

    private static boolean started(Activity from, Class<?> type) {
        // Drains the started-activity queue. Each call removes an intent, so a second check for
        // the same start returns false.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }
}
