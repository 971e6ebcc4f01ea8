/*
 * Builds the home screen of a wardrobe app: a four-column grid of clothing types with per-type
 * item counts, a weather panel, and a paged feed of articles with native ads inserted. Every
 * network call runs on an OkHttp worker thread and hands its results to the UI through
 * mainHandler. Weather comes from a three-step chain: lookupProvinceCode finds a province code,
 * lookupCityCode finds a station code, and loadRealtimeWeather fills the text views. The feed
 * pages in as the outer NestedScrollView reaches its bottom, with loadState and pageNo shared
 * between the scroll listener and the request callbacks. Each loaded page also requests one ad,
 * which onADLoaded places in the feed.
 */
package com.belrenex.wardrobe.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.MixedFeedAdapter;
import com.belrenex.wardrobe.adapter.WardrobeTypeAdapter;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.PermissionHelper;
import com.belrenex.wardrobe.view.SpaceItemDecoration;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WardrobeFragment extends Fragment implements NativeExpressAD.NativeExpressADListener {

    private NestedScrollView mainScrollView;
    /**
     * Replaced as a whole on the main thread by buildWardrobeItems. The grid click handler reads
     * the "type" entry from it by adapter position, so it must stay in step with the adapter.
     */
    List<Map<String, Object>> wardrobeItems;

    private SharedPreferences preferences;
    private WardrobeTypeAdapter wardrobeAdapter;
    private TextView moreWeatherText,locationErrorText,todayCityText,todayDsText,todayLiveText,wardrobeTjText;

    private final String logTag = "fliao";

    private MixedFeedAdapter cdInfoAdapter;

    private RecyclerView cdInfoRecyclerView;

    /**
     * Parallel arrays: index i in names, icons and ids describes the same grid cell. The last
     * entry is the custom cell, which never shows a count and opens a different screen.
     */
    private  final String[] wardrobeTypeNames = {"外套", "裤子", "裙子", "配饰", "帽子", "鞋", "包包", "自定义"};
    private  final int[] wardrobeTypeIcons = {R.drawable.coat, R.drawable.trousers, R.drawable.skirt, R.drawable.ornament, R.drawable.hat, R.drawable.shoes, R.drawable.bag, R.drawable.graph};
    private  final int[] wardrobeTypeIds = {1, 2, 3, 4,5,6,7,8};


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Every post from an OkHttp callback relies on this being the main thread.
     */
    private Handler mainHandler = new Handler();

    private TextView cdFxText;
    /**
     * cityCode keeps its initial value until lookupCityCode finds a match. cityName is set as soon
     * as lookupProvinceCode starts.
     */
    private String cityName = "",cityCode = "56294";



    /**
     * Created in initViews, so it is null until the view has been created.
     */
    private LoginCallback loginCallback;

    /**
     * The same value is pushed to the feed adapter's footer so the footer can show its loading or
     * finished state.
     */
    private  int loadState = 0;//0没有加载，1正在加载，2已经全部加载

    /**
     * Pages run from 1 to totalCount / pageSize. With 60 and 10 that is six pages, and the scroll
     * listener stops asking for more once pageNo * pageSize reaches 60.
     */
    private int totalCount = 60;//总数
    private int pageNo =1;//当前页面，从1开始
    private int pageSize = 10;//每页多少条数据
    private RecyclerView wardrobeRecyclerView;





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 500 ms delay and the isAdded check let the refresh be skipped if the fragment has
        // been detached in the meantime. The counts are only fetched when the hosting
        // WelcomeIndexActivity reports a logged-in user.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                Log.i("fliao","refresh type count...");
                if (((WelcomeIndexActivity) getActivity()).getAuthManager().isLoggedIn()) {
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
                    String  openId = sharedPreferences.getString("openId", "");
                    loadWardrobeCounts("wardrobe/getValueGroupByWardrobeType?userId=" + openId);
                }
            }
        },500);
    }



    /**
     * Requests a single ad sized to the full screen width in dp and 100 dp high. Results arrive in
     * onADLoaded or onNoAD on this fragment.
     */
    private void loadAd() {
        float density = getResources().getDisplayMetrics().density;
        //　获取手机的宽
        int width = getResources().getDisplayMetrics().widthPixels;
        // Converts pixels to dp, for example 1080 px at density 3.0 gives 360 dp.
        int widthDp = (int) (width / density);
        ADSize adSize = new ADSize(widthDp , 100);
        // 创建NativeExpressAD实例
        adLoader = new NativeExpressAD(getActivity(),adSize , "YOUR_GDT_APP_ID", "YOUR_GDT_PLACEMENT_ID", this);
        adLoader.loadAD(1);
    }




    /**
     * Builds one map per type with icon, title and type id. When counts is null every title is the
     * bare name. Otherwise each title except the custom one gets a count suffix, for example
     * counts {1=3} gives "外套(3)" and "裤子(0)". The adapter update is posted to the main thread, so
     * the method is safe to call from a network callback.
     */
    public List<Map<String, Object>> buildWardrobeItems(Map<Integer, Integer> counts) {
        final List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < wardrobeTypeNames.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("icon", wardrobeTypeIcons[i]);
            String title = "";
            if (counts==null){
                title = wardrobeTypeNames[i];
            }else{
                // The custom cell keeps its bare name even when counts are known.
                if (i==wardrobeTypeNames.length-1){
                    title = wardrobeTypeNames[i];
                }else{
                    // A type missing from counts shows 0 rather than null.
                    int badgeVal = counts.get(wardrobeTypeIds[i])==null?0:counts.get(wardrobeTypeIds[i]);
                    title=wardrobeTypeNames[i]+"("+badgeVal+")";
                }
            }
            map.put("title", title);
            map.put("type", wardrobeTypeIds[i]);
            items.add(map);
        }

        //必须在ui线程中修改界面，要不然会报错(Only the original thread that created a view hierarchy can touch its views.)
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter update runs on the main thread, after this method has returned.
                wardrobeItems = items;
                wardrobeAdapter.setTypes(wardrobeItems);
            }
        });

        // The returned list is the same one later handed to the adapter, but the adapter has not
        // been updated with it yet at this point.
        return items;
    }


    private NativeExpressAD adLoader;
    /**
     * Static, so it is shared by every instance of this fragment. onADClosed uses it to find the
     * feed position of the ad being closed.
     */
    public static  HashMap<NativeExpressADView,Integer> adPositions = new HashMap<>();
    /**
     * Position of the ad within the first page. For each later page the ad moves pageSize further
     * down the feed.
     */
    public static int adFirstPosition = 3;//广告第一个出现的位置
    public static int maxAdCount = 8;//最多展示几个
    /**
     * Holds every ad view loaded so far so that onDestroy can release them.
     */
    private List<NativeExpressADView> adViews = new ArrayList<>();


    /**
     * Wires up all views by looking them up through the hosting activity, then starts the first
     * feed page and shows the grid without counts. It must run before any network callback touches
     * the adapters or text views.
     */
    public void initViews() {
        wardrobeItems = new ArrayList<>();

        mainScrollView = getActivity().findViewById(R.id.nestedScrollViewMain);

        wardrobeRecyclerView = getActivity().findViewById(R.id.wardrobeRecyclerview);
        // Four columns, so the eight types fill two rows.
        wardrobeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),4));
        wardrobeRecyclerView.setItemAnimator(new DefaultItemAnimator());
        wardrobeRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        wardrobeAdapter = new WardrobeTypeAdapter(getActivity(),wardrobeItems);
        wardrobeRecyclerView.setAdapter(wardrobeAdapter);
        wardrobeAdapter.setOnItemClickListener(new WardrobeTypeAdapter.OnTypeClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Logged-out users are sent to login by simulating a tap on the activity's login
                // text instead of opening a list.
                if (((WelcomeIndexActivity) getActivity()).getAuthManager().isLoggedIn()) {
                    // The last position is the custom cell, matching the last entry of
                    // wardrobeTypeNames.
                    if (position == wardrobeTypeNames.length-1){//自定义
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), WardrobeCustomizeActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent();
                        // The type id travels as a String, taken from the "type" entry of the
                        // clicked item.
                        intent.putExtra("wardrobeType",wardrobeItems.get(position).get("type").toString());
                        intent.putExtra("typeName",wardrobeTypeNames[position]);
                        intent.setClass(getActivity(), CommonWardrobeListActivity.class);
                        startActivity(intent);
                    }
                }else{
                    ((WelcomeIndexActivity)getActivity()).getUserLoginText().performClick();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });




        moreWeatherText = getActivity().findViewById(R.id.moreWeather);
        moreWeatherText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        moreWeatherText.getPaint().setAntiAlias(true);//抗锯齿
        moreWeatherText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // cityCode is the default station until a location lookup replaces it.
                intent.putExtra("city",cityName);
                intent.putExtra("cityCode",cityCode);
                intent.setClass(getActivity(),WeatherActivity.class);
                startActivity(intent);
            }
        });


        wardrobeTjText = getActivity().findViewById(R.id.wardrobeTj);
        wardrobeTjText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        wardrobeTjText.getPaint().setAntiAlias(true);//抗锯齿
        wardrobeTjText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host's ViewPager to its page at index 2, but only for a logged-in
                // user.
                if (((WelcomeIndexActivity) getActivity()).getAuthManager().isLoggedIn()) {
                    ((WelcomeIndexActivity) getActivity()).getViewPager().setCurrentItem(2);
                }else{
                    ((WelcomeIndexActivity)getActivity()).getUserLoginText().performClick();
                }
            }
        });


        locationErrorText = getActivity().findViewById(R.id.locationError);
        locationErrorText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        locationErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses request code 1024. The location broadcast is sent only when
                // PermissionHelper returns true.
                if (PermissionHelper.checkAndRequestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1024)){
                    Intent intent = new Intent("com.msg.broadcast.getlocation");
                    getActivity().sendBroadcast(intent);
                }
            }
        });

        todayCityText = getActivity().findViewById(R.id.todayWeatherCity0);
        todayDsText = getActivity().findViewById(R.id.todayWeatherDS0);
        todayLiveText = getActivity().findViewById(R.id.todayWeatherLive0);

        cdFxText = getActivity().findViewById(R.id.cdFx);
        cdFxText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        cdFxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyFaxianActivity.class);
                startActivity(intent);
            }
        });

        cdInfoRecyclerView = getActivity().findViewById(R.id.cdInfoListView);
        mainScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only when the scroll offset equals the content height minus the viewport
                // height, which means exactly at the bottom.
                if(scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()){
                    // 滑到底部
                    if(loadState==1){
                        Log.i("fliao","loading，please wait...");
                        return;
                    }
                    // Example: with pageNo 3 and 3 * 10 = 30 < 60, pageNo becomes 4 and page 4 is
                    // requested. At pageNo 6, 60 is not less than 60, so the state becomes 2 and
                    // no request is made.
                    if ((pageNo*pageSize)<totalCount){
                        //加载数据
                        Log.i("fliao","now begin loading...");
                        loadState = 1;
                        pageNo++;
                        loadCdInfoPage(pageNo);
                    }else{
                        loadState = 2;
                        Log.i("fliao","has load all data...");
                    }
                    // The footer is told about every state change here, including the "all loaded"
                    // state.
                    cdInfoAdapter.footerHolder.setLoadState(loadState);
                }

            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        cdInfoRecyclerView.setLayoutManager(linearLayoutManager);
        cdInfoRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Starts empty. Pages are added by appendItems and ads by insertAd.
        cdInfoAdapter = new MixedFeedAdapter(getActivity(), new ArrayList<Object>());
        cdInfoRecyclerView.setAdapter(cdInfoAdapter);
        cdInfoRecyclerView.setNestedScrollingEnabled(false);//禁用recyclerview的嵌套滚动
        cdInfoAdapter.setItemListener(new MixedFeedAdapter.FeedItemListener(){
            @Override
            public void onItemClick(View view, int position, List<Object> lists) {
                // Feed items are the raw JSON elements of the page response. Each must be an
                // object with "url" and "title", otherwise the cast or the lookups fail.
                JSONObject jsonObject = (JSONObject)lists.get(position);
                try {
                    String newUrl = jsonObject.getString("url");
                    String title = jsonObject.getString("title");
                    Intent intent = new Intent();
                    intent.putExtra("url",newUrl);
                    intent.putExtra("title", title);
                    intent.setClass(getActivity(), CdInfoDetailShowActivity.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position, List<Object> lists) {

            }
        });

        // Loads page 1 immediately. Later pages come only from the scroll listener.
        loadCdInfoPage(pageNo);
        // onLogout clears the counts from the labels. onLogin fetches fresh counts for the openId
        // stored in the "wardrobe" preferences.
        loginCallback=new LoginCallback(){
            @Override
            public void onLogout() {
                Log.i(logTag,"loginOut");
                buildWardrobeItems(null);
            }

                @Override
                public void onLogin(JSONObject userInfo) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
                String openId = sharedPreferences.getString("openId", "");
                loadWardrobeCounts("wardrobe/getValueGroupByWardrobeType?userId="+openId);
            }
        };
        // Shows the grid without counts until a counts request answers.
        buildWardrobeItems(null);


    }


    /**
     * Fetches one feed page asynchronously and appends it to the adapter on the main thread. On
     * success the state returns to 0 and an ad is requested. On network or JSON failure pageFailed
     * restores the state so the next scroll to the bottom asks for the same page again.
     */
    public void loadCdInfoPage(int pageNo){

        String path = "fliao_web/wardrobe/getWardrobeInfoList2?pageNo=" + pageNo + "";
        String url = "http://wardrobe-server.example:65505/" + path;
        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        Request.Builder reqBuilder = new Request.Builder();
        Request request = reqBuilder.url(url).build();
        //加载失败：下次滑到底部时重新加载这一页
        final Runnable pageFailed = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread through mainHandler.
                loadState = 0;
                // Rolls the shared page counter back. Example: the scroll moves pageNo from 2 to
                // 3, the request fails, pageNo returns to 2, and the next bottom scroll requests
                // page 3 again.
                WardrobeFragment.this.pageNo = pageNo - 1;
                // The footer exists only once the list has been laid out.
                if (cdInfoAdapter.footerHolder != null) cdInfoAdapter.footerHolder.setLoadState(loadState);
            }
        };

        // Derives a client from the shared application client with a 15-second read timeout. The
        // shared client itself is left unchanged.
        okHttpClient.newBuilder()
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(logTag,e.getLocalizedMessage());
                mainHandler.post(pageFailed);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully and the response closed on the worker thread, before any
                // parsing.
                String responseStr = response.body().string();
                response.close();
                try {
                    Log.i(logTag,"getCdInfoFromServer onResponse" + responseStr);
                    final JSONArray jsonArray = new JSONArray(responseStr);
                    final List<Object> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.get(i));
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the UI work if the fragment was detached while the request was
                            // in flight.
                            if (!isAdded()) return;
                            cdInfoAdapter.appendItems(list);
                            Log.i(logTag, "onResponse: " + list.size() + "");
                            loadState =0;
                            cdInfoAdapter.footerHolder.setLoadState(loadState);
                            // pageNo here is the method parameter, not the field. Only the first
                            // page scrolls the list to the top.
                            if (pageNo==1){
                                cdInfoRecyclerView.scrollToPosition(0);
                            }
                            // Every successful page triggers one more ad request.
                            loadAd();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    mainHandler.post(pageFailed);
                }
            }
        });
    }

    /**
     * Fetches live weather for a station code and fills the three weather text views on the main
     * thread. Connection failures and missing JSON fields both switch the panel to its error
     * state.
     */
    public void loadRealtimeWeather(final String cityCode){
        // The current time makes each request URL distinct.
        String url = "http://www.nmc.cn/rest/weather?stationid=" + cityCode + "&_=" + System.currentTimeMillis();
        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        Request.Builder reqBuilder = new Request.Builder();
        Request request = reqBuilder.url(url).build();

        okHttpClient.newBuilder()
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(logTag,e.getLocalizedMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "连接服务器失败！", Toast.LENGTH_LONG).show();
                        showWeatherError(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                response.close();
                Log.i(logTag,"获取城市实时天气成功。");
                try {
                    final JSONObject responseJson = new JSONObject(responseStr);
                    // Every value below must exist under data.real. A single missing key throws
                    // and leads to the error state.
                    final JSONObject realJson = responseJson.getJSONObject("data").getJSONObject("real");

                    // Captures cityName as it is when the response arrives. lookupProvinceCode
                    // sets it before the chain starts.
                    final String city= cityName;
                    final JSONObject weatherJson = realJson.getJSONObject("weather");
                    final String temperature = weatherJson.getString("temperature");
                    final String feelst = weatherJson.getString("feelst");
                    final double rain = weatherJson.getDouble("rain");
                    final String info = weatherJson.getString("info");
                    final int humidity = weatherJson.getInt("humidity");

                    final int icomfort = weatherJson.getInt("icomfort");
                    final String publishTime = realJson.getString("publish_time");

                    final JSONObject windJson = realJson.getJSONObject("wind");
                    final String direct = windJson.getString("direct");
                    final String power = windJson.getString("power");

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWeatherError(false);
                            todayCityText.setText(city+"天气："+info+"   (实时温度："+temperature+"℃   体感温度："+feelst+"℃)");
                            // The comfort index is passed with an "i" prefix, for example 3
                            // becomes "i3", before AppUtils.getTemperatureFeeling is called.
                            todayDsText.setText("降水："+rain+"mm   湿度："+humidity+"%   风向风速："+direct+" "+power+"   舒适度："+ AppUtils.getTemperatureFeeling("i"+icomfort));
                            todayLiveText.setText("发布时间："+publishTime);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response hides the "more weather" link and shows the location
                    // retry link.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWeatherError(true);
                        }
                    });
                }
            }
        });
    }



    //1根据省获取provinceCode
    public void lookupProvinceCode(final String province, final String city){
        // Stored first so that loadRealtimeWeather can label the weather with this city.
        cityName = city;
        String url = "http://www.nmc.cn/rest/province/all?_=" + System.currentTimeMillis();
        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        Request.Builder reqBuilder = new Request.Builder();
        Request request = reqBuilder.url(url).build();

        okHttpClient.newBuilder()
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(logTag,e.getLocalizedMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "连接服务器失败！", Toast.LENGTH_LONG).show();
                        showWeatherError(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                response.close();
                Log.i(logTag,"获取省对照表成功");
                try {
                    JSONArray jsonArray = new JSONArray(responseStr);
                    for (int i = 0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("name");
                        // Matches in either direction by substring, so a shorter or longer form of
                        // the province name still matches. The first match wins. When nothing
                        // matches, no further request is made and no error is shown.
                        if(name.contains(province) || province.contains(name)){
                            final String code = jsonObject.getString("code");
                            Log.i(logTag,"获取省code :" + code);
                            // Runs on the OkHttp worker thread and starts the second step of the
                            // lookup chain.
                            lookupCityCode(code, city);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWeatherError(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows either the "more weather" link or the location retry link, never both. The null checks
     * let it run before initViews has assigned the views.
     */
    public void showWeatherError(boolean isError){
        if(moreWeatherText!=null){
            moreWeatherText.setVisibility(isError?View.GONE:View.VISIBLE);
        }
        if(locationErrorText!=null){
            locationErrorText.setVisibility((isError?View.VISIBLE:View.GONE));
        }
    }


    //2根据provinceCode和city获取cityCode
    public void lookupCityCode(final String provinceCode, final String city){

        // Asks for the city list of one province, using the code found in the first step.
        String url = "http://www.nmc.cn/rest/province/" + provinceCode + "?_=" + System.currentTimeMillis();
        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        Request.Builder reqBuilder = new Request.Builder();
        Request request = reqBuilder.url(url).build();

        okHttpClient.newBuilder()
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(logTag, e.getLocalizedMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "连接服务器失败！", Toast.LENGTH_LONG).show();
                        showWeatherError(true);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                response.close();
                Log.i(logTag, "获取城市对照表成功");
                try {
                    JSONArray jsonArray = new JSONArray(responseStr);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String name = jsonObject.getString("city");
                        // Uses the same two-way substring match and first-match rule as the
                        // province step.
                        if ( name.contains(city) || city.contains(name)) {
                            final String code = jsonObject.getString("code");
                            Log.i(logTag, "获取城市code :" + code);
                            // Set on the worker thread and read later by the "more weather" click
                            // handler.
                            cityCode = code ;
                            loadRealtimeWeather(code);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showWeatherError(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns null if called before initViews has run.
     */
    public LoginCallback getLoginListener() {
        return loginCallback;
    }

    public interface LoginCallback {
        void onLogin(JSONObject userInfo);
        void onLogout();
    }

    /**
     * Fetches per-type item totals for the path given, builds a map from type id to total, and
     * passes it to buildWardrobeItems. A network failure is only logged, so the labels keep
     * whatever they showed before.
     */
    public void loadWardrobeCounts(String path){
        String url = "http://wardrobe-server.example:65505/fliao_web/" + path ;
        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        Request.Builder reqBuilder = new Request.Builder();
        Request request = reqBuilder.url(url).build();

        okHttpClient.newBuilder()
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i(logTag,e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                response.close();
                Log.i(logTag,"onResponse");
                try {
                    JSONArray jsonArray = new JSONArray(responseStr);
                    Map<Integer,Integer> counts = new HashMap<>();
                    for (int i = 0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int wardrobeTypeId = jsonObject.getInt("wardrobeTypeId");
                        int total = jsonObject.getInt("total");
                        // If a type id appears twice, the later total replaces the earlier one.
                        counts.put(wardrobeTypeId,total);
                    }
                    // Called on the worker thread. buildWardrobeItems posts the adapter update to
                    // the main thread itself.
                    buildWardrobeItems(counts);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        Log.i(logTag, "onADLoaded: " + adList.size());
        adViews.addAll(adList);
        for (int i=0;i<adList.size();i++){
            // Example: pageNo 2 gives 3 + 10 * (2 - 1) = 13, so the ad goes just after the third
            // item of the second page.
            int position = adFirstPosition + pageSize*(pageNo-1);
            if (position<cdInfoAdapter.getDataCount()){
                adPositions.put(adList.get(i),position);
                cdInfoAdapter.insertAd(position, adList.get(i));
            }
        }
        // Refreshes the whole list, since insertAd may have shifted the positions of the items
        // after the ad.
        cdInfoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i(logTag, String.format("onADError, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {

    }

    @Override
    public void onADExposure(NativeExpressADView adView) {

    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        Log.i(logTag, "onADClosed: " +adView.toString());
        if (cdInfoAdapter != null) {
            // Looks up the slot recorded in onADLoaded so the adapter removes the ad from that
            // position.
            int position = adPositions.get(adView);
            cdInfoAdapter.removeAd(position,adView);
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {

    }

    @Override
    public void onRenderFail(NativeExpressADView adView) {

    }

    @Override
    public void onDestroy() {
        // Releases every ad view ever loaded, including those never inserted into the feed.
        super.onDestroy();
        if (adViews != null) {
            for (NativeExpressADView ad : adViews) {
                ad.destroy();
            }
        }
    }
}
