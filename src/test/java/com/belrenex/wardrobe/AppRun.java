/*
 * Helpers that drive the app under Robolectric the way Android and a user would, against the stub
 * server. Entry points chain: launch starts the server and the intro screen, mainScreen follows it
 * to the main screen, and loggedIn adds a freshly registered user through the login dialog.
 * Because server answers arrive on OkHttp threads and are posted to the main looper, tests poll
 * with until, or settle, which waits for the app's own client to go quiet. The remaining helpers
 * read the view tree, save a screenshot, post setup forms straight to the server and replay
 * lifecycle or result hand-overs.
 */
package com.belrenex.wardrobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.IntroduceActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.belrenex.wardrobe.view.CustomeEditText3;

import android.app.Dialog;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** Test helpers: start the app as Android does, let the main looper run, read and save the screen. */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the stub server and the launcher activity; returns the activity the app ends up showing. */
    public static Activity launch() {
        // The server must be up before the intro screen is created, since its first calls go
        // there.
        StubServer.start();
        freshFileProvider();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), IntroduceActivity.class);
        // setup() runs create, start, resume and makes the activity visible. The returned object
        // is the intro activity, which may already have started the next screen.
        return Robolectric.buildActivity(IntroduceActivity.class, intent).setup().get();
    }

    /** Launches the app and passes the intro: the main screen. */
    public static WelcomeIndexActivity mainScreen() {
        Activity first = launch();
        // If the intro already finished itself during setup, there is nothing to click. Either way
        // follow takes whatever activity it started, and throws if it started none.
        if (first instanceof IntroduceActivity && !first.isFinishing()) {
            first.findViewById(R.id.startMainButton).performClick();
        }
        return follow(first);
    }

    /**
     * Counts newUser calls in this JVM so that two users made in the same run get different
     * emails.
     */
    private static int users;

    /** Registers a new email user at the stub server (code from its outbox); returns {email, password}. */
    public static String[] newUser() throws Exception {
        StubServer.start();
        String email = "user" + System.nanoTime() % 100000 + "x" + (++users) + "@test.cn";
        OkHttpClient client = new OkHttpClient();
        String base = "http://api.example:65505/app_web/user/";
        // The answer is only closed; the code is read from the outbox file the stub server writes.
        client.newCall(new Request.Builder().url(base + "getEmailCode").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("email", email).build()).build()).execute().close();
        String code = null;
        for (String line : Files.readAllLines(new File("target/stub-server/outbox.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.contains(email)) {
                code = line.replaceAll(".*?(\\d{6}).*", "$1");
            }
        }
        // register expects a file part, so three bytes labelled image/png are sent.
        RequestBody avatar = RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3});
        String answer = client.newCall(new Request.Builder().url(base + "register").post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("file", "a.png", avatar).addFormDataPart("email", email)
                .addFormDataPart("password", "secret1").addFormDataPart("nickname", "测试")
                .addFormDataPart("code", code).addFormDataPart("version", "1.3.0").build()).build()).execute().body().string();
        // The stub answers with the body "0" on success; any other body fails the test.
        if (!"0".equals(answer)) {
            throw new AssertionError("register answered " + answer);
        }
        return new String[]{email, "secret1"};
    }

    /** Fills and submits the login dialog the way a person would; returns the dialog. */
    public static Dialog loginDialog(WelcomeIndexActivity main, String email, String password) {
        main.findViewById(R.id.userLoginTextView).performClick();
        // getLatestDialog returns the newest dialog, so it must be read right after the click that
        // opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CustomeEditText3) dialog.findViewById(R.id.emailLogin)).setText(email);
        ((CustomeEditText3) dialog.findViewById(R.id.passwordLogin)).setText(password);
        // Returns before the login answer arrives; callers wait with until, as loggedIn does.
        dialog.findViewById(R.id.userLoginSureBtn).performClick();
        return dialog;
    }

    /** A new user, logged in on the main screen through the login dialog. */
    public static WelcomeIndexActivity loggedIn() throws Exception {
        String[] user = newUser();
        final WelcomeIndexActivity main = mainScreen();
        loginDialog(main, user[0], user[1]);
        until(() -> main.getAuthManager().isLoggedIn());
        return main;
    }

    /** Starts the activity that {@code from} started last, the way the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each start can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started from " + from.getClass().getSimpleName());
        }
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // followed.
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until {@code done} holds (answers from the stub server arrive on other threads). */
    public static void until(Callable<Boolean> done) {
        // Gives up 15 seconds after the first call.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // idle runs everything posted to the main looper so far, including callbacks
                // posted from OkHttp threads, before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(done.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // The short sleep lets background calls progress between checks; a condition
                // already met returns without sleeping.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the app has no HTTP call in flight and has handled the answers on the main thread. Each test
     * class also calls it after each test, so no late answer lays out old views while the next test sets up.
     */
    public static void settle() {
        // Only the app's own client is watched; calls made with the separate clients in newUser
        // and post are not counted.
        final okhttp3.Dispatcher calls = ((MainApplication) org.robolectric.RuntimeEnvironment.getApplication()).getOkHttpClient().dispatcher();
        until(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        // The last answer may post its callback after until's final idle, so one more turn handles
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under {@code root}, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // EditText and Button are TextViews too, so typed and button texts are included; empty
        // texts are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so a parent's text comes before its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/{name}.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, which a window not yet laid out would have,
        // so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; an earlier file of the same name is overwritten.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Posts a multipart form (with a small image as "file") to the stub server, as setup; returns the answer. */
    public static String post(String path, String... namesAndValues) throws Exception {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), new byte[]{1, 2, 3}));
        // Arguments are taken as name/value pairs, so post("x", "a", "1", "b", "2") adds a=1 and
        // b=2 after the file part. An odd count fails on the last name.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.addFormDataPart(namesAndValues[i], namesAndValues[i + 1]);
        }
        // A client separate from the app's, so settle does not wait on it; execute blocks until
        // the answer arrives.
        return new OkHttpClient().newCall(new Request.Builder().url("http://api.example:65505/app_web/" + path)
                .post(form.build()).build()).execute().body().string();
    }

    /** Back to {@code activity} after an activity it started has finished: the system pauses and resumes it. */
    public static void backTo(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        // The idle lets work posted by onResume run before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user leaves {@code activity}: paused, stopped and destroyed, with no main-looper turn in between. */
    public static void leave(Activity activity) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        // Anything these callbacks post stays queued until the caller next idles the main looper.
        instrumentation.callActivityOnDestroy(activity);
    }

    /** Hands the result of {@code started} (finished) back to {@code from}, which started it for a result. */
    public static void result(Activity from, Activity started) {
        // The started activity's own intent lets from match the result to the request it made; the
        // code and data are whatever started set.
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clears FileProvider's cached roots: each Robolectric test has its own external storage folder. */
    private static void freshFileProvider() {
        try {
            // The cache is a static map on the support FileProvider, reached by reflection; if the
            // field is missing the test fails with an AssertionError.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
