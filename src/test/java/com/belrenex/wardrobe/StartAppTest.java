/*
 * Launches the app twice from its launcher entry. The first launch shows the intro with version
 * 1.3.0, and its start button leads to the main screen, whose pager is stepped through all four
 * pages to check each title. The test then prints that screen's texts and saves a screenshot. The
 * second launch of the same version finishes at once and forwards straight to the main screen.
 */
package com.belrenex.wardrobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.IntroduceActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher shows the intro once per version, "start" opens the main screen with its four tabs. Also the README's start command: it prints the texts on the screen it reaches and saves
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @After
    public void settle() {
        AppRun.settle();
    }

    @Test
    public void introThenMainScreenWithFourTabs() throws Exception {
        Activity intro = AppRun.launch();
        assertTrue(intro instanceof IntroduceActivity);
        assertTrue(AppRun.texts(intro.getWindow().getDecorView()).contains("1.3.0"));
        intro.findViewById(R.id.startMainButton).performClick();
        WelcomeIndexActivity main = AppRun.follow(intro);

        ViewPager pager = (ViewPager) main.findViewById(R.id.mainViewPager);
        TextView title = (TextView) main.findViewById(R.id.mainTitle);
        String[] titles = {"穿搭日记", "统计", "我的", "我的衣橱"};
        for (int i = 0; i < titles.length; i++) {
            // (i + 1) % 4 visits pages 1, 2, 3 and then 0, so every title is checked after a real
            // page change. Starting on page 0 would change nothing.
            pager.setCurrentItem((i + 1) % 4);
            assertEquals(titles[i], title.getText().toString());
        }
        // Waits for the text 外套 to appear, so the printout and the screenshot show loaded content
        // rather than an empty page.
        AppRun.until(() -> AppRun.texts(main.getWindow().getDecorView()).contains("外套"));
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println(String.join(" | ", AppRun.texts(main.getWindow().getDecorView())));
        System.out.println("Screenshot: " + AppRun.screenshot(main, "start").getAbsolutePath());

        // A later launch of the same version goes straight to the main screen.
        Activity again = AppRun.launch();
        // Having already seen the intro for this version, the launcher activity finishes itself
        // immediately. AppRun.follow then picks up the activity it started.
        assertTrue(again.isFinishing());
        assertEquals(WelcomeIndexActivity.class, AppRun.follow(again).getClass());
    }
}
