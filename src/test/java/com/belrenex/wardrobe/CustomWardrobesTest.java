/*
 * Tests for custom wardrobes that tap through the real screens with AppRun, using static helpers
 * from GarmentsTest for rows, texts and server setup. Each test signs in a freshly registered
 * user, so the wardrobes of one test never show up in another. Setup data goes straight to the
 * server through wardrobe and garment, and the screens are then checked against it. The screens
 * save through the server and close themselves, and back replays the hand-over to the list, which
 * then shows the change.
 */
package com.belrenex.wardrobe;

import static com.belrenex.wardrobe.GarmentsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.belrenex.wardrobe.activity.*;
import com.github.mikephil.charting.charts.HorizontalBarChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubs.server.StubServer;

/** Custom wardrobes from the wardrobe tab's last tile, and the other places that list them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomWardrobesTest {

    @After
    public void settle() {
        AppRun.settle();
    }

    /** Test data straight at the server: a custom wardrobe of the signed-in user; its type id. */
    static String wardrobe(String name, String desc) throws Exception {
        // The JSON is built by concatenation, so names and descriptions must not contain quotes or
        // backslashes.
        call("wardrobeCustomize/createWardrobe", RequestBody.create(MediaType.parse("application/json"),
                "{\"wardrobeName\":\"" + name + "\",\"wardrobeDesc\":\"" + desc + "\",\"userId\":\"" + openId() + "\"}"));
        // The regex keeps the type id of the object holding that name, with no closing brace in
        // between: in {"wardrobeTypeId":12,"wardrobeName":"旅行"} it yields "12". If nothing
        // matches, replaceAll returns the whole answer.
        return call("wardrobeCustomize/getCustomWardrobeList?userId=" + openId(), null)
                .replaceAll(".*\"wardrobeTypeId\":(\\d+),[^}]*\"wardrobeName\":\"" + name + "\".*", "$1");
    }

    static WardrobeCustomizeActivity openCustom(WelcomeIndexActivity main) {
        // Index 7 is the eighth tile, counting from 0.
        row(list(main, R.id.wardrobeRecyclerview), 7).performClick();
        return AppRun.follow(main);
    }

    /** Fills CustomizeAddActivity's name and description and taps 保存. */
    static void save(CustomizeAddActivity add, String name, String desc) {
        ((EditText) add.findViewById(R.id.customizeName)).setText(name);
        ((EditText) add.findViewById(R.id.customizeDesc)).setText(desc);
        add.findViewById(R.id.wardrobeCustomizeSave).performClick();
    }

    /** Waits for the toast and the screen to close, then hands its (empty) result back to the list. */
    static void back(WardrobeCustomizeActivity list, final Activity from, final String toast) {
        // Both conditions are needed, since the toast can appear before the screen finishes.
        // receiveResult calls the list's onActivityResult as the system would, with no result
        // data.
        AppRun.until(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && from.isFinishing());
        shadowOf(list).receiveResult(from.getIntent(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void createWithItsChecks() throws Exception {
        final WardrobeCustomizeActivity list = openCustom(AppRun.loggedIn());
        // A new user has no custom wardrobes, so the empty tip shows first.
        AppRun.until(() -> shown(list, R.id.customizeEmptyTip));
        list.findViewById(R.id.customizeAddBtn).performClick();
        CustomizeAddActivity add = AppRun.follow(list);
        assertEquals("新建衣橱", text(add.getWindow().getDecorView(), R.id.listCustomizeAddTitle));
        assertFalse(shown(add, R.id.customizeDeleteBtn));
        // Each case is a name, a description and the toast it should raise: a blank name, a
        // five-character name, and a description of 51 copies of one character.
        String[][] wrong = {{" ", "", "名称不能为空！"}, {"春夏秋冬季", "", "名称长度应小于4！"},
                {"旅行", new String(new char[51]).replace('\0', '好'), "描述长度应小于50！"}};
        for (String[] c : wrong) {
            // Each rejected save leaves the same add screen open for the next case.
            save(add, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // An empty description is accepted and then listed as "暂无".
        save(add, "旅行", "");
        back(list, add, "添加成功！");
        AppRun.until(() -> rows(list, R.id.customizeRecyclerview) == 1);
        assertFalse(shown(list, R.id.customizeEmptyTip));
        View item = row(list(list, R.id.customizeRecyclerview), 0);
        assertEquals("旅行", text(item, R.id.customizeWName));
        assertEquals("0", text(item, R.id.customizeWCount));
        assertEquals("衣橱描述：暂无", text(item, R.id.customizeWDesc));
        // Only the fixed prefix and the first two digits of the year are checked, since the time
        // is set on the server.
        assertTrue(text(item, R.id.customizeWTime).startsWith("创建时间：20"));

        list.findViewById(R.id.customizeAddBtn).performClick();
        add = AppRun.follow(list);
        // A second wardrobe with an existing name is refused, and the add screen stays open.
        save(add, "旅行", "重名");
        AppRun.until(() -> "已有同名衣橱".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void openRenameAndDelete() throws Exception {
        WelcomeIndexActivity main = AppRun.loggedIn();
        // The type id comes back as a string; garment takes it as an int.
        String travel = wardrobe("旅行", "出门用");
        wardrobe("运动", "");
        garment(openId(), Integer.parseInt(travel), "冲锋衣", false);
        final WardrobeCustomizeActivity list = openCustom(main);
        AppRun.until(() -> rows(list, R.id.customizeRecyclerview) == 2);
        final RecyclerView rv = list(list, R.id.customizeRecyclerview);
        // Row 0 is the travel wardrobe, as its description confirms; its count includes the one
        // garment made above.
        assertEquals("1", text(row(rv, 0), R.id.customizeWCount));
        assertEquals("衣橱描述：出门用", text(row(rv, 0), R.id.customizeWDesc));

        row(rv, 0).performClick();
        final CommonWardrobeListActivity garments = AppRun.follow(list);
        // A tap passes the wardrobe's type id to the garment list as an extra.
        assertEquals(travel, garments.getIntent().getStringExtra("wardrobeType"));
        assertEquals("分类列表(旅行)", text(garments.getWindow().getDecorView(), R.id.listTitle));
        AppRun.until(() -> rows(garments, R.id.commonWardrobeRecyclerview) == 1);

        // A long press opens the same add screen in edit mode, filled with the row's data.
        row(rv, 0).performLongClick();
        CustomizeAddActivity edit = AppRun.follow(list);
        assertEquals("编辑衣橱", text(edit.getWindow().getDecorView(), R.id.listCustomizeAddTitle));
        assertEquals("旅行", ((EditText) edit.findViewById(R.id.customizeName)).getText().toString());
        assertTrue(shown(edit, R.id.customizeDeleteBtn));
        // Renaming to another wardrobe's name is refused like a duplicate on create.
        save(edit, "运动", "");
        AppRun.until(() -> "已有同名衣橱".equals(ShadowToast.getTextOfLatestToast()));
        save(edit, "度假", "出门用");
        back(list, edit, "编辑成功！");
        AppRun.until(() -> "度假".equals(text(row(rv, 0), R.id.customizeWName)));

        row(rv, 0).performLongClick();
        edit = AppRun.follow(list);
        edit.findViewById(R.id.customizeDeleteBtn).performClick();
        back(list, edit, "删除成功！");
        AppRun.until(() -> rows(list, R.id.customizeRecyclerview) == 1);
        // After the delete, stored asks the server for that type id and answers "[]".
        assertEquals("[]", stored(travel));

        row(rv, 0).performLongClick();
        edit = AppRun.follow(list);
        // With the server stopped the delete call fails, so the screen must stay open; finally
        // restarts it even if an assertion fails, so later tests still have a server.
        StubServer.stop();
        try {
            edit.findViewById(R.id.customizeDeleteBtn).performClick();
            AppRun.until(() -> "删除失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(edit.isFinishing());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void listedInGarmentPickerAndTypeChart() throws Exception {
        WelcomeIndexActivity main = AppRun.loggedIn();
        garment(openId(), Integer.parseInt(wardrobe("旅行", "")), "冲锋衣", false);
        // Type id 1 is one of the types every user has, so the chart gets one bar for it and one
        // for the custom wardrobe.
        garment(openId(), 1, "风衣", false);

        final HorizontalBarChart chart = (HorizontalBarChart) main.findViewById(R.id.barChartHor);
        AppRun.settle(); // the login's own refresh answers first
        main.findViewById(R.id.dataRefreshBtn).performClick();
        // Waits until the chart holds both bars, with the garment of type 1 first and the custom
        // wardrobe second.
        AppRun.until(() -> chart.getData() != null && chart.getData().getDataSetByIndex(0).getEntryCount() == 2);
        assertEquals("外套", chart.getXAxis().getValueFormatter().getFormattedValue(0, chart.getXAxis()));
        assertEquals("旅行", chart.getXAxis().getValueFormatter().getFormattedValue(1, chart.getXAxis()));

        main.findViewById(R.id.addWearImage).performClick();
        MyWearAddActivity wear = AppRun.follow(main);
        // The first tile opens the garment picker.
        row(list(wear, R.id.smallImageListView), 0).performClick();
        final SelectYwActivity select = AppRun.follow(wear);
        final RecyclerView types = list(select, R.id.ywTypeList);
        // The picker lists eight types, with the custom wardrobe last at index 7.
        AppRun.until(() -> types.getAdapter().getItemCount() == 8);
        assertEquals("旅行", text(row(types, 7), R.id.wardrobeTypeText));
        AppRun.until(() -> rows(select, R.id.ywRecyclerview) == 1); // the first type's garments, shown at start
        // Picking the custom wardrobe replaces the list with its one garment, the 冲锋衣 made above.
        row(types, 7).performClick();
        AppRun.until(() -> rows(select, R.id.ywRecyclerview) == 1
                && "冲锋衣".equals(text(row(list(select, R.id.ywRecyclerview), 0), R.id.commonWName)));
    }
}
