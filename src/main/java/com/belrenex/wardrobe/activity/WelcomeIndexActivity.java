/*
 * Hosts the app's main screen: a four-page ViewPager of fragments under a title bar, with a bottom
 * tab bar and login entry points. onCreate opens the "wardrobe" preferences, builds the
 * LoginManager, starts BackgroundService, requests permissions, registers the location receiver
 * and only then calls initViews. initViews builds the fragment list and schedules an update check;
 * half a second after creation, a saved login is restored from preferences. Swipes and tab clicks
 * both go through the ViewPager, whose page-selected callback sets the title and calls updateTabs.
 * Location broadcasts are passed to the wardrobe fragment, and granted permissions trigger a
 * broadcast that asks for a location.
 */
package com.belrenex.wardrobe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.service.BackgroundService;
import com.belrenex.wardrobe.utils.AppUpdateManager;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.belrenex.wardrobe.utils.LoginManager;
import com.belrenex.wardrobe.utils.PermissionHelper;
import com.tencent.connect.common.Constants;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeIndexActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These back-press fields are static, so they are shared by every instance of this activity
     * and outlive its recreation within the process. backPressCount is never reset, so only the
     * very first press takes the "first press" branch.
     */
    private static int backPressCount;
    private static Long lastBackPressTime;
    private static Long currentBackPressTime;
    private TextView titleView;
    /**
     * List order fixes the page indices that titles, updateTabs and onClick all assume: 0
     * wardrobe, 1 wear diary, 2 statistics or discovery, 3 settings.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private LoginManager authManager;
    private TextView userLoginText;
    private ImageView userLoginImage;
    MySettingFragment settingFragment;
    WardrobeFragment wardrobeFragment;
    MyDatasFragment datasFragment;
    MyWearFragment wearFragment;
    FaxianFragment faxianFragment;
    private ViewPager mainViewPager;
    private FragmentAdapter pagerAdapter;
    private LocationReceiver locationReceiver;
    /**
     * Indexed by page position; initViews replaces it for the alternative app key so that index 2
     * carries a different label.
     */
    String[] titles = new String[]{"我的衣橱", "穿搭日记", "统计", "我的"};
    private TextView wardrobeItem;
    private TextView weatherItem;
    private TextView faxianItem;
    private TextView meItem;
    private ImageView ycButton;
    private ImageView tjButton;
    private ImageView cdButton;
    private ImageView userButton;
    private TextView faxianMoreView;
    private SharedPreferences sharedPreferences;
    private final String logTag = "fliao";
    /**
     * Set once in initViews from the app key; it picks the page-2 fragment, the page-2 tab icons
     * and whether faxianMoreView is ever toggled.
     */
    private boolean xiaomi = false;
    private String city = "";
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * checkUpdate relies on this to leave OkHttp's callback thread.
     */
    private Handler handler = new Handler();

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    public void initViews() {
        MainApplication application = (MainApplication) getApplication();
        titleView = findViewById(R.id.mainTitle);
        userLoginText = findViewById(R.id.userLoginTextView);
        userLoginText.setOnClickListener(this);
        userLoginImage = findViewById(R.id.userLoginImage);
        userLoginImage.setOnClickListener(this);
        faxianMoreView = findViewById(R.id.faxianMore);
        faxianMoreView.setOnClickListener(this);
        wardrobeFragment = new WardrobeFragment();
        wearFragment = new MyWearFragment();
        settingFragment = new MySettingFragment();
        fragments.add(wardrobeFragment);
        fragments.add(wearFragment);
        //小米是发现界面，不是我们自己的统计页面。
        if (application.getAppKey().equals("xiaomi")) {
            xiaomi = true;
            faxianFragment = new FaxianFragment();
            titles = new String[]{"我的衣橱", "穿搭日记", "发现", "我的"};
            fragments.add(faxianFragment);
        } else {
            xiaomi = false;
            datasFragment = new MyDatasFragment();
            fragments.add(datasFragment);
        }
        fragments.add(settingFragment);

        // The adapter keeps this same list object rather than a copy of its contents.
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mainViewPager = findViewById(R.id.mainViewPager);
        // With four pages, a limit of 4 keeps every fragment attached while swiping, so the
        // fragment getters below keep returning live pages.
        mainViewPager.setOffscreenPageLimit(4);
        mainViewPager.setAdapter(pagerAdapter);
        mainViewPager.setCurrentItem(0);
        // The initial setCurrentItem(0) runs before this listener is attached, so updateTabs is
        // not called for page 0 at startup.
        mainViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                titleView.setText(titles[position]);
                updateTabs(position);
                // In the default flavour, faxianMoreView is never shown or hidden here.
                if (xiaomi) {
                    if (position == 2) {
                        faxianMoreView.setVisibility(View.VISIBLE);
                    } else {
                        faxianMoreView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        wardrobeItem = findViewById(R.id.item_wardrobe);
        weatherItem = findViewById(R.id.item_weather);
        faxianItem = findViewById(R.id.item_faxian);
        // The tab label is taken from titles so that it matches whichever array initViews chose.
        faxianItem.setText(titles[2]);//替换名字
        meItem = findViewById(R.id.item_me);
        wardrobeItem.setOnClickListener(this);
        weatherItem.setOnClickListener(this);
        faxianItem.setOnClickListener(this);
        meItem.setOnClickListener(this);
        ycButton = findViewById(R.id.ycLinearBtn);
        tjButton = findViewById(R.id.tjLinearBtn);
        // Sets the startup icon of the third tab; later changes come from updateTabs.
        if (xiaomi) {
            tjButton.setImageResource(R.drawable.main_fx1);
        }
        cdButton = findViewById(R.id.cdLinearBtn);
        userButton = findViewById(R.id.userLinearBtn);
        ycButton.setOnClickListener(this);
        tjButton.setOnClickListener(this);
        cdButton.setOnClickListener(this);
        userButton.setOnClickListener(this);

        //检查更新
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 4000);
    }

    /**
     * Repaints all four tabs on every call: the selected label turns #66CDAA and the rest turn
     * black. The icon without the "1" suffix marks the selected tab; for example, position 1 gives
     * cdButton main_dp and the others their "1" variants. Positions outside 0–3 change nothing.
     */
    public void updateTabs(int position) {
        switch (position) {
            case 0:
                wardrobeItem.setTextColor(Color.parseColor("#66CDAA"));
                weatherItem.setTextColor(Color.parseColor("#000000"));
                faxianItem.setTextColor(Color.parseColor("#000000"));
                meItem.setTextColor(Color.parseColor("#000000"));
                ycButton.setImageResource(R.drawable.main_yc);
                cdButton.setImageResource(R.drawable.main_dp1);
                tjButton.setImageResource(xiaomi ? R.drawable.main_fx1 : R.drawable.main_tj1);
                userButton.setImageResource(R.drawable.main_user1);
                break;
            case 1:
                wardrobeItem.setTextColor(Color.parseColor("#000000"));
                weatherItem.setTextColor(Color.parseColor("#66CDAA"));
                faxianItem.setTextColor(Color.parseColor("#000000"));
                meItem.setTextColor(Color.parseColor("#000000"));
                ycButton.setImageResource(R.drawable.main_yc1);
                cdButton.setImageResource(R.drawable.main_dp);
                tjButton.setImageResource(xiaomi ? R.drawable.main_fx1 : R.drawable.main_tj1);
                userButton.setImageResource(R.drawable.main_user1);
                break;
            case 2:
                wardrobeItem.setTextColor(Color.parseColor("#000000"));
                weatherItem.setTextColor(Color.parseColor("#000000"));
                faxianItem.setTextColor(Color.parseColor("#66CDAA"));
                meItem.setTextColor(Color.parseColor("#000000"));
                ycButton.setImageResource(R.drawable.main_yc1);
                cdButton.setImageResource(R.drawable.main_dp1);
                tjButton.setImageResource(xiaomi ? R.drawable.main_fx : R.drawable.main_tj);
                userButton.setImageResource(R.drawable.main_user1);
                //未登录时弹出登录界面
                if (!xiaomi) {
                    if (!getAuthManager().isLoggedIn()) {
                        userLoginText.performClick();
                    }
                    //刷新统计数据
                    datasFragment.refreshData();
                }
                break;
            case 3:
                wardrobeItem.setTextColor(Color.parseColor("#000000"));
                weatherItem.setTextColor(Color.parseColor("#000000"));
                faxianItem.setTextColor(Color.parseColor("#000000"));
                meItem.setTextColor(Color.parseColor("#66CDAA"));
                ycButton.setImageResource(R.drawable.main_yc1);
                cdButton.setImageResource(R.drawable.main_dp1);
                tjButton.setImageResource(xiaomi ? R.drawable.main_fx1 : R.drawable.main_tj1);
                userButton.setImageResource(R.drawable.main_user);
                break;
        }
    }


    public TextView getUserLoginText() {
        return userLoginText;
    }

    public ImageView getUserLoginImage() {
        return userLoginImage;
    }

    public MySettingFragment getSettingFragment() {
        return settingFragment;
    }

    public WardrobeFragment getWardrobeFragment() {
        return wardrobeFragment;
    }

    /**
     * Returns null when the alternative app key was used, because initViews never creates this
     * fragment in that case.
     */
    public MyDatasFragment getDatasFragment() {
        return datasFragment;
    }

    public MyWearFragment getWearFragment() {
        return wearFragment;
    }

    public ViewPager getViewPager() {
        return mainViewPager;
    }

    /**
     * Null until onCreate has built it; fragments should call this only after the activity is
     * created.
     */
    public LoginManager getAuthManager() {
        return authManager;
    }


    /**
     * Appends the app's version name as a query parameter and derives a client with a 15-second
     * read timeout from the application's shared OkHttpClient. The callback runs off the UI
     * thread.
     */
    public void checkUpdate() {
        String url = "http://update.example:65505/fliao_web/location/wardrobeUpdate";
        url = url + "?appVersion=" + AppUtils.getVersionName(WelcomeIndexActivity.this);
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(logTag, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully and the response closed before any checks, so later code
                // works only with this string.
                String body = response.body().string();
                response.close();
                Log.i(logTag, "checkUpdate onResponse " + body);
                // A reply counts as an update only if it is successful, non-empty and contains
                // "wardrobe"; the whole body is then used as the download source.
                if (response.isSuccessful() && !"".equals(body) && body.contains("wardrobe")) {
                    // Skips the dialog if the activity is finishing or destroyed by the time the
                    // reply arrives, so no dialog is attached to a dead window.
                    if (!WelcomeIndexActivity.this.isFinishing() && !WelcomeIndexActivity.this.isDestroyed()) {
                        // Dialogs must be shown on the UI thread, so the work is posted to
                        // handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showConfirmDialog(WelcomeIndexActivity.this, Html.fromHtml("检查到有新的版本，请更新。"), 0.2f,  new DialogHelper.ConfirmAction() {
                                    @Override
                                    public void onConfirm() {
                                        Toast.makeText(WelcomeIndexActivity.this, "正在下载，请到下载管理器查看详情。", Toast.LENGTH_SHORT).show();
                                        AppUpdateManager appUpdateManager = new AppUpdateManager(WelcomeIndexActivity.this);
                                        // Passes the response body unchanged as the APK location
                                        // for AppUpdateManager.
                                        appUpdateManager.downloadApk(body, "超级衣橱");
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        //QQ回调
        if (requestCode == Constants.REQUEST_LOGIN || requestCode == Constants.REQUEST_APPBAR) {
            Tencent.onActivityResultData(requestCode, resultCode, data, authManager.getQqListener());
        }
        if (authManager.getSsoHandler() != null) {
            authManager.getSsoHandler().authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        backPressCount++;
        System.out.println("###############exit" + backPressCount);
        if (backPressCount == 1) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "再次点击退出程序。", Toast.LENGTH_SHORT).show();
            return;
        }
        currentBackPressTime = System.currentTimeMillis();
        if (currentBackPressTime - lastBackPressTime < 3000) {
            finish();
        } else {
            Toast.makeText(this, "再次点击退出程序。", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ycLinearBtn:
            case R.id.item_wardrobe:
                mainViewPager.setCurrentItem(0, true);
                break;
            case R.id.cdLinearBtn:
            case R.id.item_weather:
                mainViewPager.setCurrentItem(1, true);
                break;
            case R.id.tjLinearBtn:
            case R.id.item_faxian:
                mainViewPager.setCurrentItem(2, true);
                break;
            case R.id.userLinearBtn:
            case R.id.item_me:
            case R.id.userLoginImage:
                mainViewPager.setCurrentItem(3, true);
                break;
            case R.id.userLoginTextView:
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Picks the two size arguments for the login dialog by screen orientation: 0.5 and
                // 0.7 when wider than tall, 0.3 and 0.95 otherwise.
                if (dm.widthPixels > dm.heightPixels) {
                    authManager.showLoginDialog(this, 0.5f, 0.7f);
                } else {
                    authManager.showLoginDialog(this, 0.3f, 0.95f);
                }
                break;
            case R.id.faxianMore:
                // Expects the view's tag to be set beforehand; it toggles between "up" and "down",
                // and the new state decides both the arrow icon and whether the discovery
                // fragment's load-more layout is visible.
                if (faxianMoreView.getTag().toString().equals("up")) {
                    faxianMoreView.setTag("down");
                    Drawable menu = getResources().getDrawable(R.drawable.icon_down);
                    // setCompoundDrawables does not size the drawable itself, so its bounds are
                    // set from the drawable's minimum size first.
                    menu.setBounds(0, 0, menu.getMinimumWidth(), menu.getMinimumHeight());//设置图片显示大小
                    faxianMoreView.setCompoundDrawables(null, null, menu, null);
                    faxianFragment.getLoadMoreLayout().setVisibility(View.GONE);
                } else {
                    faxianMoreView.setTag("up");
                    Drawable menu = getResources().getDrawable(R.drawable.icon_up);
                    menu.setBounds(0, 0, menu.getMinimumWidth(), menu.getMinimumHeight());//设置图片显示大小
                    faxianMoreView.setCompoundDrawables(null, null, menu, null);
                    faxianFragment.getLoadMoreLayout().setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_index);
        sharedPreferences = getSharedPreferences("wardrobe", MODE_PRIVATE);
        authManager = new LoginManager(this, sharedPreferences);

        //开启后台服务
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            startService(new Intent(this, BackgroundService.class));
        }else{
            startForegroundService(new Intent(this, BackgroundService.class));
        }
        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1023 is matched in onRequestPermissionsResult to trigger the location
        // request.
        PermissionHelper.checkAndRequestPermissions(this, permissions, 1023);

        //注册广播接收者
        locationReceiver = new LocationReceiver();
        // These action strings must exactly match the ones LocationReceiver compares against and
        // the ones the sender broadcasts.
        IntentFilter intentFilter = new IntentFilter("com.msg.broadcast.refreshlocationinfo");
        intentFilter.addAction("com.msg.broadcast.locationError");
        registerReceiver(locationReceiver, intentFilter);

        //初始化界面
        initViews();

        // Restores the previous login 500 ms after creation. A non-empty openId plus the saved
        // source chooses the path: email users log in again with the stored token and expiry, and
        // the other two sources call the matching LoginManager method with true. Any exception is
        // only logged.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    String openId = sharedPreferences.getString("openId", "");
                    String source = sharedPreferences.getString("source", "");
                    if (!openId.equals("") && "email".equals(source)) {
                        Log.i(logTag, "email user");
                        authManager.loginByToken(openId, sharedPreferences.getString("token", ""), sharedPreferences.getString("expires", ""));
                    } else if (!openId.equals("") && "qq".equals(source)) {
                        Log.i(logTag, "QQ user");
                        authManager.loginQq(true);
                    } else if (!openId.equals("") && "sina".equals(source)) {
                        Log.i(logTag, "sina user");
                        authManager.loginSina(true);
                    }
                } catch (Exception e) {
                    Log.e(logTag, e.getLocalizedMessage());
                }
            }
        }, 500);
    }

    /**
     * ViewPager切换控制
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        /**
         * Holds the activity's own fragment list, and getItem returns those instances. The adapter
         * never creates fragments itself, so the activity's fields and the pages stay the same
         * objects.
         */
        List<Fragment> fragmentList = new ArrayList<>();

        public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragmentList = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    /**
     * 涉及到定位的广播接收者
     */
    class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.msg.broadcast.refreshlocationinfo")) {
                String city = intent.getStringExtra("city");
                String address = intent.getStringExtra("address");
                String province = intent.getStringExtra("province");
                Log.i(logTag, province + "-" + city + "-" + address);
                WelcomeIndexActivity.this.city = city;
                wardrobeFragment.lookupProvinceCode(province , city);
            } else {
                if (action.equals("com.msg.broadcast.locationError")) {
                    Log.i(logTag, "定位失败！");
                    wardrobeFragment.showWeatherError(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService(new Intent(this, BackgroundService.class));
        if (locationReceiver != null)
            unregisterReceiver(locationReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        PermissionHelper.handlePermissionResult(this, requestCode, permission, grantResults, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(int reqCode) {
                if (reqCode == 1023 || reqCode == 1024) {
                    //请求定位
                    Intent intent = new Intent("com.msg.broadcast.getlocation");
                    WelcomeIndexActivity.this.sendBroadcast(intent);
                }
            }

            @Override
            public void onPermissionDenied(int reqCode) {
            }
        });
    }
}
