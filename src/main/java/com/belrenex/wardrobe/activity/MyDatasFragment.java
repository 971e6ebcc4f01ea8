/*
 * Shows a per-user wardrobe statistics screen with three parts: a horizontal bar chart of item
 * counts per clothing type, a bar chart of counts per season, and the most and least expensive
 * items. After the view is created, initViews binds the widgets, styles the season chart and calls
 * refreshData. refreshData reads the stored openId and sends three asynchronous HTTP requests.
 * Each reply is parsed on an OkHttp worker thread and sent by requestType to a show method, which
 * posts its widget updates through the shared handler. Login and logout reach the screen through
 * the DataListener returned by getLoginListener.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.view.RoundedCornersTransformation;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDatasFragment extends Fragment implements View.OnClickListener{
    private LinearLayout allPriceLayout;
    private LinearLayout allTimeLayout;
    private LinearLayout allFrequencyLayout;
    private ImageView backButton;
    private TextView  refreshButton;
    /**
     * User id read from the "wardrobe" shared preferences, or an empty string when none is stored;
     * refreshData reads it again each time, so a login change is picked up on the next refresh.
     */
    private String openId = "";
    HorizontalBarChart wardrobeTypeChart;
    HorizontalBarChart seasonChart;
    private TextView maxPriceText;
    private TextView minPriceText;
    private ImageView maxPriceImage;
    private ImageView minPriceImage;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays null until initViews runs, so getLoginListener returns null before the view has been
     * created.
     */
    private DataListener listener;
    /**
     * Callbacks the host calls when the login state changes; the implementation built in initViews
     * ignores the login payload and just reloads.
     */
    public interface DataListener {
        public void onLogin(JSONObject jsonObject);
        public void onLogout();
    }
    /**
     * Created when the fragment is constructed, normally on the main thread; it is the only route
     * from OkHttp callbacks back to the views.
     */
    private Handler handler = new Handler();
    public MyDatasFragment(){

    }
    /**
     * Must run after the layout is in the activity, because every lookup goes through
     * getActivity().findViewById. swipeRefreshLayout must be assigned before refreshData, which
     * calls setRefreshing on it, and seasonChart before configureSeasonChart.
     */
    public void initViews(){
        openId = getActivity().getSharedPreferences("wardrobe", Activity.MODE_PRIVATE).getString("openId", "");
        swipeRefreshLayout = getActivity().findViewById(R.id.dataSwipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.color_refresh,R.color.color_refresh,
                R.color.color_refresh,R.color.color_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("wardrobe", "refresh...");
                    // The refresh is posted rather than run inline, so it runs on the handler's
                    // thread after this gesture callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(true);
                            refreshData();
                        }
                    });
            }
        });
        maxPriceText = getActivity().findViewById(R.id.maxPriceTextView);
        minPriceText = getActivity().findViewById(R.id.minPriceTextView);
        maxPriceImage = getActivity().findViewById(R.id.maxPriceImage);
        minPriceImage = getActivity().findViewById(R.id.minPriceImage);
        allPriceLayout = getActivity().findViewById(R.id.tjAllPriceShow);
        allPriceLayout.setOnClickListener(this);
        allTimeLayout = getActivity().findViewById(R.id.tjAllTimeShow);
        allTimeLayout.setOnClickListener(this);
        allFrequencyLayout = getActivity().findViewById(R.id.tjAllFrequencyShow);
        allFrequencyLayout.setOnClickListener(this);
        backButton = getActivity().findViewById(R.id.dataBackBtn);
        backButton.setOnClickListener(this);
        refreshButton = getActivity().findViewById(R.id.dataRefreshBtn);
        refreshButton.setOnClickListener(this);
        wardrobeTypeChart = getActivity().findViewById(R.id.barChartHor);
        seasonChart = getActivity().findViewById(R.id.barChart);
        configureSeasonChart();
        Log.i("wardrobe", "-----------mydatas--------");
        // First load; the three requests race, and each updates only its own widget when its reply
        // arrives.
        refreshData();

        listener = new DataListener() {
            @Override
            public void onLogin(JSONObject jsonObject) {
                refreshData();
            }

            @Override
            public void onLogout() {
                try {
                    // Empty arrays make showTypeChart post an empty data set and showSeasonChart
                    // post four zero-height bars, so the charts are emptied rather than hidden.
                    showTypeChart(new JSONArray());
                    showSeasonChart(new JSONArray());
                    maxPriceText.setText("无数据...");
                    maxPriceImage.setVisibility(View.GONE);
                    minPriceText.setText("无数据...");
                    minPriceImage.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    public DataListener getLoginListener(){
        return this.listener;
    }
    /**
     * path is appended to a fixed base URL. requestType picks the handler for the reply: 1 the
     * type chart, 2 the season chart, 4 both price panels; any other value parses the body and
     * drops it.
     */
    public void requestData(String path, final int requestType){
        String url = "http://wardrobe.example:65505/wardrobe_web/";
        url = url+path;
        MainApplication app = (MainApplication)getActivity().getApplication();
        OkHttpClient client = app.getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // newBuilder derives a client that shares the application client's connection pool and
        // dispatcher but has a 15 second read timeout, leaving the shared client unchanged.
        Call call = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; the widgets keep whatever they showed before.
                Log.i("wardrobe", String.valueOf(e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, so no view is touched here. The whole body is
                // read into a string before the response is closed.
                String res =  response.body().string();
                response.close();
                Log.i("wardrobe", "onResponse");
                try {
                    // The body must be a JSON array; a JSON object or an HTML error page throws
                    // JSONException, which is caught and only printed.
                    JSONArray resultArray = new JSONArray(res);
                    switch (requestType){
                        case 1:{
                            showTypeChart(resultArray); break;
                        }
                        case 2:{
                            showSeasonChart(resultArray); break;
                        }
                        case 3:{
                            break;
                        }
                        case 4:{
                            // Both panels read the same array: the max panel takes element 0 and
                            // the min panel takes the last element with a nonzero price, so the
                            // reply must be sorted by price, highest first, for the labels to be
                            // right.
                            showMinPriceItem(resultArray);
                            showMaxPriceItem(resultArray);
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * 初始化衣物类型分布的图
     * @param labels 衣物分类名称集合
     * @param barData BarData对象
     */
    public void configureTypeChart(final List<String> labels, BarData barData){
        // Called on the main thread from the runnable in showTypeChart. It reapplies all the
        // styling each time data arrives, so animateXY replays the two-second animation on every
        // refresh.
        wardrobeTypeChart.setData(barData);
        wardrobeTypeChart.setDoubleTapToZoomEnabled(false);
        wardrobeTypeChart.setScaleEnabled(false);
        wardrobeTypeChart.animateXY(2000, 2000);
        wardrobeTypeChart.getDescription().setEnabled(false);
        wardrobeTypeChart.setNoDataText("暂无数据");
        wardrobeTypeChart.setDrawGridBackground(false);
        wardrobeTypeChart.getXAxis().setDrawGridLines(false);
        wardrobeTypeChart.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        wardrobeTypeChart.setGridBackgroundColor(Color.WHITE);
        wardrobeTypeChart.setDrawBorders(false);
        wardrobeTypeChart.setBorderColor(Color.GREEN);
        wardrobeTypeChart.getXAxis().setGranularity(1f);  //x轴启用粒度
        // Starting the category axis at -0.5 keeps the first bar, centred at x = 0, from being cut
        // in half at the edge.
        wardrobeTypeChart.getXAxis().setAxisMinimum(-0.5f);  //X轴最小值
        // One label for each category, so every bar gets its name.
        wardrobeTypeChart.getXAxis().setLabelCount(labels.size()); //X轴分成几份
        wardrobeTypeChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {  //在x轴下面显示柱对应的分类名称
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // "value" represents the position of the label on the axis (x or y)
                int index = (int)value;
                if (index < 0 || index >= labels.size()){
                    return "";
                }else {
                    return labels.get(index);
                }
            }
        });
        wardrobeTypeChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        wardrobeTypeChart.getAxisRight().setEnabled(false);
        wardrobeTypeChart.getAxisLeft().setAxisMinimum(0f);  //y轴最小值
    }

    /**
     * 创建柱状图并展示
     * @param jsonArray json对象
     * @throws JSONException
     */
    public void showTypeChart(JSONArray jsonArray) throws JSONException {
        //需要展示的数据模型
        final List<BarEntry> entries = new ArrayList<>();
        // entries and labels stay index-aligned: category i is the bar at x = i, which lets the
        // formatter map an axis position back to a name.
        final List<String> labels = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemObj = jsonArray.getJSONObject(i);
            int wardrobeTypeId = itemObj.getInt("wardrobeTypeId");
            int total  = itemObj.getInt("total");   //衣物数量
            labels.add(itemObj.getString("newName"));
            //构造一个柱状条目
            BarEntry entry = new BarEntry(i,0);
            entry.setY(total); //设定柱值为显示在y轴上的值
            entries.add(entry);
        }
        //创建柱状图的视图并展示
        handler.post(new Runnable() {
            @Override
            public void run() {
                BarDataSet dataSet = new BarDataSet(entries, "衣物分类");
                BarData barData = new BarData(dataSet);
                // With one to three categories the bars are narrowed to 0.25 so that a few bars do
                // not fill the whole chart.
                if (labels.size() < 4){
                    barData.setBarWidth(0.25f);
                }
                configureTypeChart(labels, barData);
            }
        });

    }

    /**
     * 页面刷新按钮，重新请求数据
     */
    public void refreshData(){
        // Read again so the requests follow the current login; an empty id is still sent as
        // "userId=".
        openId = getActivity().getSharedPreferences("wardrobe", Activity.MODE_PRIVATE).getString("openId", "");
        requestData("wardrobe/getValueGroupByWardrobeType?userId="+openId, 1);
        requestData("wardrobe/getValueGroupBySeasonType?userId="+openId, 2);
        requestData("wardrobe/getWardrobeGoodListByPrice?userId="+openId, 4);
        // Runs right after the requests are queued, so the spinner stops before any reply arrives.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * 显示分析图 柱状图
     * @param jsonArray  json数据源
     * @throws JSONException
     */
    public void showSeasonChart(JSONArray jsonArray) throws JSONException {
        final String[] allSeasons = new String[]{"春", "夏", "秋", "冬"};
        //需要展示的数据模型
        final List<BarEntry> entries = new ArrayList<>();
        // Four zero bars are created first, so every season shows up even when the server leaves
        // it out.
        for (int i = 0 ; i < allSeasons.length; i++) {
            BarEntry entry = new BarEntry(i, 0);
            entries.add(entry);
        }
        int maxYSize = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject itemObj = jsonArray.getJSONObject(i);
            int season = itemObj.getInt("season");  //季节
            int typeSize = itemObj.getInt("total");   //数量
            if (typeSize > maxYSize){
                maxYSize = typeSize;
            }
            // Server seasons are numbered 1 to 4 and slots 0 to 3. For example
            // {"season":3,"total":5} sets bar 2 (秋) to 5. If a season appears twice, the later row
            // overwrites the earlier one.
            season -= 1;    //数据表中, 1春 2夏 3秋 4冬  下标需要减一
            entries.get(season).setY(typeSize);
        }
        //创建柱状图的视图并展示
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old data set is replaced, and invalidate asks the chart to redraw with the
                // new bars.
                BarDataSet dataSet = new BarDataSet(entries, "四季");
                BarData barData = new BarData(dataSet);
                seasonChart.setData(barData);
                seasonChart.invalidate();
            }
        });
    }

    /**
     * 初始化四季分布图
     */
    public void configureSeasonChart(){
        // Called once from initViews, before any data arrives. The data set built here is empty,
        // but getDataSetCount still returns 1, so the chart gets data with no entries and the axis
        // setup applies to later data.
        final String[] allSeasons = new String[]{"春", "夏", "秋", "冬"};   //X轴
        //需要展示的数据模型
        List<BarEntry> entries = new ArrayList<>();
        BarDataSet dataSet = new BarDataSet(entries, "四季");
        dataSet.setColors(Color.BLACK, Color.GRAY, Color.RED, Color.GREEN);
        BarData barData = new BarData(dataSet);
        barData.setBarWidth(0.5f);
        seasonChart.setDoubleTapToZoomEnabled(false); //双击放大
        seasonChart.setScaleEnabled(false); //放大缩小功能使能
        if (barData.getDataSetCount() > 0){
            seasonChart.setData(barData);
        }
        seasonChart.animateXY(2000, 2000);
        seasonChart.setFitBars(true);
        seasonChart.getDescription().setEnabled(false);  //描述标签关闭
        seasonChart.setNoDataText("暂无数据");
        seasonChart.setGridBackgroundColor(Color.WHITE);
        seasonChart.getAxisRight().setEnabled(false);  //隐藏右边y轴
        seasonChart.getXAxis().setGranularity(1f);  //x轴启用粒度
        // A minimum of -2 leaves space to the left of the first bar at x = 0.
        seasonChart.getXAxis().setAxisMinimum(-2f);  //X轴最小值
        seasonChart.getXAxis().setLabelCount(allSeasons.length); //X轴分成几份
        seasonChart.getXAxis().setDrawGridLines(false);
        seasonChart.getAxisLeft().setAxisMinimum(0f);  //y轴最小值
        seasonChart.getAxisLeft().enableGridDashedLine(10f, 10f, 0f);
        seasonChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        seasonChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {  //在x轴下面显示柱对应的季节
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Only the whole positions 0 to 3 get a season name; other ticks, such as -1 or
                // 1.5, get an empty label.
                if (value != 0 && value != 1.0f && value != 2.0f && value != 3.0f){
                    return "";
                }
                try {
                    return allSeasons[(int) value];
                }catch (IndexOutOfBoundsException ex){
                    axis.setGranularityEnabled(false);
                    return "";
                }
            }
        });
    }

    public void showMaxPriceItem(JSONArray jsonArray) throws JSONException {
        // An empty array leaves the max panel as it was; element 0 is treated as the most
        // expensive item.
        if (jsonArray.length() > 0){
            String price = jsonArray.getJSONObject(0).getString("price");
            String image = jsonArray.getJSONObject(0).getString("image");
            String description = jsonArray.getJSONObject(0).getString("description");
            String  buyTime = jsonArray.getJSONObject(0).getString("buyTime");
            final  String summary = "价格：￥" + price + "\n描述：" + description + "\n时间：" + buyTime;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the fragment was detached while the request ran, the update is dropped;
                    // getActivity would return null at that point.
                    if (!isAdded()) return;
                    maxPriceText.setText(summary);
                    maxPriceImage.setVisibility(View.VISIBLE);
                    RoundedCornersTransformation transformation = new RoundedCornersTransformation(getActivity(), 8.0f);
                    transformation.setCorners(false, false, false, false);
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(transformation);
                    // thumbnail(0.2f) shows a preview at one fifth of full size while the full
                    // image loads.
                    Glide.with(MyDatasFragment.this).load(image).thumbnail(0.2f).apply(requestOptions).into(maxPriceImage);
                }
            });
        }
    }
    /**
     * Items whose price parses to 0 are dropped, and the last remaining item is shown as the
     * cheapest. For example, prices [300, 50, 0] show the item priced 50. If every price is 0, the
     * panel is left as it was.
     */
    public void showMinPriceItem(JSONArray jsonArray) throws JSONException {
        JSONArray resArray = new JSONArray();
        for (int i = 0;i < jsonArray.length();i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            float price  = Float.parseFloat(jsonObject.getString("price"));
            if (price != 0){
                resArray.put(jsonObject);
            }
        }
        if (resArray.length() > 0){
            String price = resArray.getJSONObject(resArray.length()-1).getString("price");
            String image = resArray.getJSONObject(resArray.length()-1).getString("image");
            String description = resArray.getJSONObject(resArray.length()-1).getString("description");
            String buyTime = resArray.getJSONObject(resArray.length()-1).getString("buyTime");
            final String summary = "价格：￥" + price + "\n描述：" + description + "\n时间：" + buyTime;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The same detach guard as in showMaxPriceItem.
                    if (!isAdded()) return;
                    minPriceText.setText(summary);
                    minPriceImage.setVisibility(View.VISIBLE);
                    RoundedCornersTransformation transformation = new RoundedCornersTransformation(getActivity(), 8.0f);
                    transformation.setCorners(false, false, false, false);
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(transformation);
                    Glide.with(MyDatasFragment.this).load(image).thumbnail(0.2f).apply(requestOptions).into(minPriceImage);
                }
            });
        }

    }

    @Override
    public void onClick(View view) {
        // If the host is a WelcomeIndexActivity with no user logged in, any tap clicks its login
        // text instead and does nothing else; other hosts skip this check.
        if (getActivity() instanceof WelcomeIndexActivity && !((WelcomeIndexActivity)getActivity()).getAuthManager().isLoggedIn()){
            ((WelcomeIndexActivity)getActivity()).getUserLoginText().performClick();
            return;
        }
        Intent intent = null;
        String title = "";
        // The three panels all open DataShowCommonActivity and are told apart by the requestType 1
        // to 3 and title extras.
        switch (view.getId()){
            case R.id.tjAllPriceShow:{
                intent = new Intent();
                intent.putExtra("requestType", 1);
                title = "衣物价格排序";
                break;
            }
            case R.id.tjAllTimeShow:{
                intent = new Intent();
                intent.putExtra("requestType", 2);
                title = "最近添加衣物";
                break;
            }
            case R.id.tjAllFrequencyShow:{
                intent = new Intent();
                intent.putExtra("requestType", 3);
                title = "穿戴次数排序";
                break;
            }
            case R.id.dataRefreshBtn:{
                // The charts are cleared first, so the old bars disappear while the new requests
                // are pending.
                seasonChart.clearValues();
                wardrobeTypeChart.clearValues();
                refreshData();
                return;
            }
            // Any other id returns here, before the code below that needs a non-null intent.
            default:{
                return;
            }
        }
        intent.putExtra("requestTitle", title);
        intent.setClass(getActivity(), DataShowCommonActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_my_datas, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs on every view creation, so a recreated view gets fresh bindings, a new
        // listener and a new data load.
        initViews();
    }

}
