/*
 * Drives the location-to-weather path under Robolectric. A fake GPS fix and geocoder answer feed
 * BackgroundService, which the main screen starts and the test then runs by hand. The results are
 * read back from the weather line on WelcomeIndexActivity and from WeatherActivity. Each test
 * follows the same order: place the device, open the main screen, run the started service, then
 * wait on views. Server outages come from stopping StubServer, and every stop is paired with a
 * restart in finally.
 */
package com.belrenex.wardrobe;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrenex.wardrobe.activity.WeatherActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.belrenex.wardrobe.service.BackgroundService;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

/** Location service, permission, the wardrobe page's weather line, WeatherActivity; error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.AnyGeocoder.class)
public class WeatherTest {

    @After
    public void settle() {
        // JUnit runs @After methods even when the test failed, so this runs after every test,
        // passing or not.
        AppRun.settle();
    }

    /** Robolectric's ShadowGeocoder answers per instance; the service makes its own, so this one answers for all. */
    @Implements(Geocoder.class)
    public static class AnyGeocoder {
        /**
         * Static, so it is shared by every Geocoder and every test; placeDevice swaps in a new
         * list, so an earlier test's address never reaches a later one.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A last known GPS fix, and (when city is given) the address the Geocoder shadow gives for it. */
    private void placeDevice(String province, String city) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.66);
        fix.setLongitude(104.06);
        // Stamped with the current time rather than left at zero, so the fix carries a present-day
        // timestamp.
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix out as the GPS provider's last known location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A fresh list on each call, so a null city leaves the geocoder answering with no
        // addresses at all.
        AnyGeocoder.addresses = new ArrayList<>();
        if (city != null) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea(province);
            address.setLocality(city);
            address.setAddressLine(0, province + city + "人民南路");
            AnyGeocoder.addresses.add(address);
        }
    }

    /** Runs the location service the main screen started, as Android would. */
    private BackgroundService runService(WelcomeIndexActivity main) {
        // Robolectric records started services but never runs them, so the service is built from
        // the exact Intent the activity started.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // create() comes before startCommand(0, 1), which passes flags 0 and start id 1, as for a
        // first start.
        return Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).get();
    }

    private static boolean shown(WelcomeIndexActivity main, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A phone-sized screen: Robolectric's default (320x470 dp) leaves the forecast list no room under the chart. */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void permissionThenLocationThenWeatherLineAndMoreWeather() {
        // An address is ready for the geocoder, but the location permission has not been granted
        // yet.
        placeDevice("四川省", "成都市");
        WelcomeIndexActivity main = AppRun.mainScreen();
        BackgroundService service = runService(main);
        // The started service must have posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // No location permission yet: the location error shows; its tap asks for the permission again.
        AppRun.until(() -> shown(main, R.id.locationError));
        assertFalse(shown(main, R.id.moreWeather));
        main.findViewById(R.id.locationError).performClick();
        ShadowActivity.PermissionsRequest denied = shadowOf(main).getLastRequestedPermission();
        // 1024 is the request code the tap used; the results below must echo it.
        assertEquals(1024, denied.requestCode);
        // Robolectric does not answer permission requests, so the test delivers the denial itself.
        main.onRequestPermissionsResult(1024, denied.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Drains the main looper so anything the activity posted while handling the denial has run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main, R.id.locationError));
        main.findViewById(R.id.locationError).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A second, distinct request shows that the tap asks again after a denial.
        assertNotSame(denied, asked);
        // Granted in the shadow before the result is delivered, so a permission check made while
        // handling the result passes.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1024, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        TextView line = (TextView) main.findViewById(R.id.todayWeatherCity0);
        // Waits until the geocoded city and the server's current weather have both reached the
        // line.
        AppRun.until(() -> line.getText().toString().startsWith("成都市天气：阴"));
        String details = ((TextView) main.findViewById(R.id.todayWeatherDS0)).getText().toString();
        assertTrue(details, details.startsWith("降水：0.1mm") && details.endsWith("舒适度：凉"));
        assertTrue(shown(main, R.id.moreWeather) && !shown(main, R.id.locationError));

        main.findViewById(R.id.moreWeather).performClick();
        WeatherActivity weather = AppRun.follow(main);
        // The city code reaches WeatherActivity as an Intent extra.
        assertEquals("56294", weather.getIntent().getStringExtra("cityCode"));
        ListView future = (ListView) weather.findViewById(R.id.futureWeatherListView);
        // Waits until the first forecast row's day and night icons have both loaded, not merely
        // until rows exist.
        AppRun.until(() -> future.getChildCount() > 0
                && ((ImageView) future.getChildAt(0).findViewById(R.id.dayImage)).getDrawable() != null
                && ((ImageView) future.getChildAt(0).findViewById(R.id.nightImage)).getDrawable() != null);
        assertEquals("成都市", ((TextView) weather.findViewById(R.id.todayWeatherCity)).getText().toString());
        assertEquals("天气状况：阴", ((TextView) weather.findViewById(R.id.todayWeatherWea)).getText().toString());
        assertTrue(((TextView) weather.findViewById(R.id.todayWeatherDS)).getText().toString().endsWith("舒适度：凉"));
        LineChart chart = (LineChart) weather.findViewById(R.id.weatherLineChart);
        // The LineChart stub keeps whatever data was set, so the series can be read back here.
        assertEquals(2, chart.getData().getDataSetCount());
        assertEquals(24, chart.getData().getDataSetByIndex(0).getEntryCount());
        // The forecast starts the day after today (the server's list starts today).
        assertEquals(6, future.getAdapter().getCount());
        // Tomorrow by the device clock; e.g. a run on the last day of a month expects the first of
        // the next month.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        View first = future.getChildAt(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()),
                ((TextView) first.findViewById(R.id.futureWTime)).getText().toString());
        assertEquals("白天：19℃", ((TextView) first.findViewById(R.id.futureWeatherDay)).getText().toString());
        assertEquals("晚间：10℃", ((TextView) first.findViewById(R.id.futureWeatherNight)).getText().toString());
    }

    @Test
    public void locationErrorServerDownAndUnknownStation() {
        // Granted up front, so the main screen locates without asking, and the error comes from
        // the empty geocoder answer.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        placeDevice(null, null); // a fix the Geocoder finds no address for
        WelcomeIndexActivity main = AppRun.mainScreen();
        runService(main);
        AppRun.until(() -> shown(main, R.id.locationError));

        // Set before the retry, so the next attempt geocodes to this address.
        placeDevice("广东省", "深圳市");
        View error = main.findViewById(R.id.locationError);
        View weatherLayout;
        StubServer.stop();
        // finally restarts the server even when a wait or an assertion fails, so later steps and
        // tests can still reach it.
        try {
            error.performClick(); // permission held: locates again at once
            AppRun.until(() -> "连接服务器失败！".equals(ShadowToast.getTextOfLatestToast()));
            // A server failure leaves the location error showing.
            assertTrue(shown(main, R.id.locationError));
        } finally {
            StubServer.start();
        }
        // With the server back, the same tap now succeeds.
        error.performClick();
        AppRun.until(() -> shown(main, R.id.moreWeather));
        assertTrue(((TextView) main.findViewById(R.id.todayWeatherCity0)).getText().toString().startsWith("深圳市天气：多云"));

        // Clears the earlier failure toast, so the next toast check passes only on a new one.
        ShadowToast.reset();
        StubServer.stop();
        WeatherActivity weather;
        try {
            main.findViewById(R.id.moreWeather).performClick();
            weather = AppRun.follow(main);
            // Assigned once inside try yet read after it; this compiles because it is definitely
            // assigned and effectively final.
            weatherLayout = weather.findViewById(R.id.weatherErrorLinearLayout);
            AppRun.until(() -> weatherLayout.getVisibility() == View.VISIBLE);
            assertEquals("连接服务器失败！", ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.start();
        }
        weatherLayout.performClick(); // retry
        View content = weather.findViewById(R.id.weatherScrollView);
        // Success needs both: the content shown and the error layout gone.
        AppRun.until(() -> content.getVisibility() == View.VISIBLE && weatherLayout.getVisibility() == View.GONE);
        assertEquals("深圳市", ((TextView) weather.findViewById(R.id.todayWeatherCity)).getText().toString());

        // A station the weather service does not know (every city of the stub's lists has one): the error layout.
        Intent unknown = new Intent(main, WeatherActivity.class).putExtra("city", "三沙市").putExtra("cityCode", "59981");
        // setup() takes the activity through create, start and resume directly, without going
        // through the main screen.
        WeatherActivity none = Robolectric.buildActivity(WeatherActivity.class, unknown).setup().get();
        View noneError = none.findViewById(R.id.weatherErrorLinearLayout);
        AppRun.until(() -> noneError.getVisibility() == View.VISIBLE);
        // On failure the content is hidden, not just covered by the error layout.
        assertEquals(View.GONE, none.findViewById(R.id.weatherScrollView).getVisibility());
    }
}
