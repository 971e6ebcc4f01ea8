/*
 * Shows the weather for one station, whose code and city name come in through the launching Intent
 * extras "cityCode" and "city". onCreate binds the views and then calls loadWeather, which fetches
 * one JSON document over OkHttp. The response is parsed on OkHttp's background thread and split
 * three ways: the passed-hours chart goes to showPassedChart, the realtime block goes to
 * showRealtimeWeather, and forecast days after today go to the list adapter. Every widget change
 * is posted through the shared Handler. A failure hides the content and shows an error panel, and
 * tapping that panel retries the load.
 */
package com.belrenex.wardrobe.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.WeatherAdapter;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.PermissionHelper;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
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

public class WeatherActivity extends Activity{

    private final String logTag = "fliao";
    private ListView futureListView;
    private WeatherAdapter futureAdapter;
    private TextView todayTemp;
    private TextView todayCity;
    private TextView todayDi;
    private TextView todayDetails;
    private TextView todayWeather;
    private TextView publishTime;
    private SharedPreferences preferences;
    private LineChart lineChart;
    /**
     * Created with the no-arg constructor while the Activity is built on the main thread, so it is
     * bound to the main looper; background callbacks post all view changes through it.
     */
    private Handler handler = new Handler();
    /**
     * Both start empty and are replaced by the Intent extras in onCreate; the error panel's click
     * handler reads cityCode when the tap happens.
     */
    private String city = "";
    private String cityCode = "";
    /**
     * These two layouts are shown as alternatives: one is VISIBLE and the other GONE, switched on
     * each success or failure.
     */
    private LinearLayout scrollLayout;
    private LinearLayout errorLayout;

    /**
     * Must run before loadWeather, because the network callbacks write to these views and to
     * futureAdapter.
     */
    public void initViews(){
        errorLayout = findViewById(R.id.weatherErrorLinearLayout);
        scrollLayout = findViewById(R.id.weatherScrollView);
        todayCity = findViewById(R.id.todayWeatherCity);
        todayTemp = findViewById(R.id.todayWeatherTemp);
        todayDi = findViewById(R.id.todayWeatherDI);
        todayDetails = findViewById(R.id.todayWeatherDS);
        todayWeather = findViewById(R.id.todayWeatherWea);
        publishTime = findViewById(R.id.todayWeatherLive);

        futureListView = findViewById(R.id.futureWeatherListView);
        // Starts with an empty list; the forecast rows arrive later through setItems on the main
        // thread.
        futureAdapter = new WeatherAdapter(WeatherActivity.this, new ArrayList<>());
        futureListView.setAdapter(futureAdapter);

        lineChart = findViewById(R.id.weatherLineChart);

        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty code just repeats the request. Without one, it asks for fine
                // location permission with request code 1024. Only when that check returns true
                // does it broadcast the location-request action.
                if(!"".equals(cityCode)){
                    loadWeather(cityCode);
                } else {
                    // 检测定位权限
                    String[] permissionList = {
                            Manifest.permission.ACCESS_FINE_LOCATION};
                    if(PermissionHelper.checkAndRequestPermissions(WeatherActivity.this, permissionList, 1024)){
                        // 重新定位
                        Intent intent = new Intent("com.msg.broadcast.getlocation");
                        sendBroadcast(intent);
                    }
                }
            }
        });
    }

    public void loadWeather(String cityCode){
        // The query ends with the current time in milliseconds, so no two request URLs are the
        // same and a URL-keyed cache cannot answer with an older result.
        String url = "http://www.nmc.cn/rest/weather?stationid=" + cityCode + "&_=" + System.currentTimeMillis();
        OkHttpClient client = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // newBuilder reuses the application client's pool and settings and sets a 15-second read
        // timeout for this call only; the shared client keeps its own settings.
        client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build()
                .newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on an OkHttp worker thread, so the Toast and visibility changes are posted
                // to the main thread.
                Log.i(logTag, e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WeatherActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                        scrollLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory; the stream is then closed before
                // parsing.
                String resultStr = response.body().string();
                response.close();
                Log.i(logTag,"获取城市14天气预报成功。");
                // Only JSONException is caught here. If "data", "predict.detail", "passedchart" or
                // "real" is missing, the error panel is shown. The two show methods catch their
                // own JSONException, so a bad chart or realtime block does not stop the forecast
                // list from filling.
                try {
                    JSONObject resultJson = new JSONObject(resultStr);
                    JSONObject weatherJson = resultJson.getJSONObject("data");
                    JSONArray futureArray = weatherJson.getJSONObject("predict").getJSONArray("detail");
                    JSONArray passedArray = weatherJson.getJSONArray("passedchart");

                    showPassedChart(passedArray);
                    JSONObject realTimeJson = weatherJson.getJSONObject("real");
                    showRealtimeWeather(realTimeJson);

                    // Builds today's date as yyyy-MM-dd. Calendar.MONTH is zero-based, so index 2
                    // becomes 3 and is padded to "03". The padding keeps string order the same as
                    // date order.
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    String monthStr = (month < 10) ? "0" + month : month + "";
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    String dayStr = (day < 10) ? "0" + day : day + "";
                    String today = year + "-" + monthStr + "-" + dayStr;

                    // 显示未来天气
                    List<JSONObject> futureList = new ArrayList<>();
                    for(int i=0; i < futureArray.length(); i++){
                        JSONObject jsonObject = futureArray.getJSONObject(i);
                        // A plain string comparison keeps only days strictly after today, so today
                        // and earlier entries are dropped. This works as date order only if each
                        // item's "date" uses the same zero-padded format.
                        if(today.compareTo(jsonObject.getString("date")) < 0) {
                            // 今天以后的日期
                            futureList.add(jsonObject);
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            futureAdapter.setItems(futureList);
                        }
                    });
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread, posted from showPassedChart. Temperature is drawn in red and
     * humidity in green on the same chart.
     */
    public void showTrendChart(List<String> timeList, List<Entry> temperatureList, List<Entry> humidityList){
        LineDataSet temperatureDataSet = new LineDataSet(temperatureList, "24小时温度实况曲线(℃)");
        LineDataSet humidityDataSet = new LineDataSet(humidityList, "24小时相对湿度实况曲线(%)");
        temperatureDataSet.setColor(Color.RED);
        humidityDataSet.setColor(Color.GREEN);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(temperatureDataSet);
        dataSets.add(humidityDataSet);
        LineData data = new LineData(dataSets);
        // 设置数据
        if(temperatureDataSet.getEntryCount() != 0) {
            lineChart.setData(data);
        }
        // 设置不能拖动
        lineChart.setDragEnabled(false);
        // 设置不能双击缩放
        lineChart.setDoubleTapToZoomEnabled(false);
        // 设置动画
        lineChart.animateXY(1000, 1000);
        // 设置不显示描述信息
        lineChart.getDescription().setEnabled(false);
        // 暂无数据
        lineChart.setNoDataText("暂无数据");
        // 背景网格
        lineChart.setDrawGridBackground(false);
        lineChart.setGridBackgroundColor(Color.WHITE);
        // 背景边框
        lineChart.setDrawBorders(false);
        lineChart.setBorderColor(Color.GREEN);
        lineChart.setBorderWidth(2);

        //x轴显示
        //x轴显示的数据个数
        lineChart.getXAxis().setLabelCount(12,true);
        //不显示x轴网格纵线
        lineChart.getXAxis().setDrawGridLines(false);
        //x轴是从0开始的
        lineChart.getXAxis().setAxisMinimum(0);
        // Each x value is the loop index i from showPassedChart, so it maps straight to timeList.
        // For example, value 3.0 becomes index 3, the fourth time label; the cast drops any
        // fractional part.
        lineChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return timeList.get((int)value);
            }
        });
        // x轴显示底部
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        //y轴显示
        //y轴不显示右侧的
        lineChart.getAxisRight().setAxisMinimum(0);
        // The right axis is turned off, so only the left axis minimum of 0 affects what is drawn.
        lineChart.getAxisRight().setEnabled(false);
        //y轴是从0开始的
        lineChart.getAxisLeft().setAxisMinimum(0);
    }

    /**
     *
     * @param passedArray
     * 显示当日24时天气趋势图
     */
    public void showPassedChart(JSONArray passedArray){
        // Called on the background thread from onResponse. It parses there and posts only the
        // drawing step to the main thread.
        Log.i(logTag,"获取城市24小时天气预报成功。");
        try {
            final List<String> timeList = new ArrayList<>();
            final List<Entry> temperatureList = new ArrayList<>();
            final List<Entry> humidityList = new ArrayList<>();

            for(int i=0; i < passedArray.length(); i++){
                JSONObject jsonObject = passedArray.getJSONObject(i);
                // 取时间字符串中第10到16位的部分
                String time = jsonObject.getString("time").substring(10, 16);
                int temperature = jsonObject.getInt("temperature");
                int humidity = jsonObject.getInt("humidity");

                //x轴数据
                timeList.add(time);
                //y轴数据
                temperatureList.add(new Entry(i, temperature));
                humidityList.add(new Entry(i, humidity));
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 显示折点式图表
                    showTrendChart(timeList, temperatureList, humidityList);
                }
            });
        } catch (JSONException e) {
            // Any missing or mistyped field abandons the whole chart, and the error panel is shown
            // instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * 显示实时天气
     * @param realTimeJson
     */
    public void showRealtimeWeather(JSONObject realTimeJson){
        Log.i(logTag,"获取城市实时天气成功。");
        try {
            // Copies the field into a final local so the posted Runnable can capture it.
            final String cityName = city;
            JSONObject weatherJson = realTimeJson.getJSONObject("weather");
            final String temperature = weatherJson.getString("temperature");
            weatherJson.getString("feelst");
            double rain = weatherJson.getDouble("rain");
            final String info = weatherJson.getString("info");
            final int humidity =  weatherJson.getInt("humidity");
            final int comfort =  weatherJson.getInt("icomfort");
            final String publishTimeText =  realTimeJson.getString("publish_time");
            JSONObject windJson = realTimeJson.getJSONObject("wind");
            final String windDirection =  windJson.getString("direct");
            final String windPower =  windJson.getString("power");
            handler.post(new Runnable() {
                public void run() {
                    // Success reverses any earlier failure state by showing the content and hiding
                    // the error panel.
                    scrollLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    todayTemp.setText(temperature + "℃");
                    todayCity.setText(cityName);
                    todayWeather.setText("天气状况：" + info);
                    todayDetails.setText("降水：" + rain + "mm   " + "湿度：" + humidity + "%   " +
                            "风向风速：" + windDirection + " " + windPower + "   \n" +
                            "舒适度：" + AppUtils.getTemperatureFeeling("i"+comfort));
                    publishTime.setText("发布时间：" + publishTimeText);
                }
            });
        } catch (JSONException e) {
            // One missing field in "real" or "wind" drops the whole realtime block. The caller
            // then still goes on to fill the forecast list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_fragment_layout);

        initViews();
        // getStringExtra returns null when an extra is absent, and these values overwrite the
        // empty-string defaults.
        city = getIntent().getStringExtra("city");
        cityCode = getIntent().getStringExtra("cityCode");
        preferences = getSharedPreferences("wardrobe", MODE_PRIVATE);
        // 根据城市代码加载天气
        loadWeather(cityCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
