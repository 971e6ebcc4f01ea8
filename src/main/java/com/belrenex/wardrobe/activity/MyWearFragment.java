/*
 * Shows a month calendar beside a list of the wardrobe records saved for the chosen day, and marks
 * every day of the shown month that has records. Picking a day stores it in selectedDate, then
 * fetches that day's list and the month's marked days over HTTP. Network replies arrive on
 * OkHttp's worker thread and reach the list adapter and calendar through handler. Login changes
 * come in through the DataCallback from getLoginListener, which reloads or clears both views. The
 * add button and list taps open MyWearAddActivity with the selected date.
 */
package com.belrenex.wardrobe.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.CdListAdapter;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.haibin.calendarview.CalendarLayout;
import com.haibin.calendarview.CalendarView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWearFragment extends Fragment implements
        CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener,
        View.OnClickListener  {

    TextView monthDayText;

    TextView yearText;

    TextView lunarText;

    RelativeLayout toolLayout;

    private ListView listView;

    TextView currentDayText;

    CalendarView calendarView;

    CalendarLayout calendarLayout;

    TextView loginTipText;

    private Handler handler = new Handler();

    private int selectedYear;

    private String selectedDate;

    private DataCallback dataCallback;

    CdListAdapter wardrobeAdapter;

    /**
     * 创建带标记的日历对象
     */
    private com.haibin.calendarview.Calendar createScheme(int year, int month, int day, int color, String string) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(string);
        return calendar;
    }

    /**
     * Looks views up through the host activity, so their ids must be unique in the activity's
     * layout. It must run before onResume, because onResume reads selectedDate, which is first set
     * here.
     */
    public void initViews(){
        monthDayText = getActivity().findViewById(R.id.tv_month_day);
        monthDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only expands a collapsed calendar. A tap on the expanded calendar
                // opens year selection and shows the year in place of month and day.
                // onCalendarSelect makes the hidden texts visible again.
                if (!calendarLayout.isExpand()) {
                    calendarLayout.expand();
                    return;
                }
                calendarView.showYearSelectLayout(selectedYear);
                lunarText.setVisibility(View.GONE);
                yearText.setVisibility(View.GONE);
                monthDayText.setText(String.valueOf(selectedYear));
            }
        });
        yearText = getActivity().findViewById(R.id.tv_year);
        lunarText = getActivity().findViewById(R.id.tv_lunar);
        toolLayout = getActivity().findViewById(R.id.rl_tool);
        calendarView = getActivity().findViewById(R.id.calendarView);
        currentDayText = getActivity().findViewById(R.id.tv_current_day);
        getActivity().findViewById(R.id.fl_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarView.scrollToCurrent();
            }
        });
        calendarLayout = getActivity().findViewById(R.id.calendarLayout);

        calendarView.setOnYearChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);
        yearText.setText(String.valueOf(calendarView.getCurYear()));
        this.selectedYear = calendarView.getCurYear();
        monthDayText.setText(calendarView.getCurMonth() + "月" + calendarView.getCurDay() + "日");
        lunarText.setText("今日");

        currentDayText.setText(String.valueOf(calendarView.getCurDay()));

        loginTipText = getActivity().findViewById(R.id.wearLoginTip);
        getActivity().findViewById(R.id.addWearImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be WelcomeIndexActivity. A user who is not logged
                // in gets the login flow by a simulated tap on the host's login text, instead of
                // the add screen.
                boolean isLogin = ((WelcomeIndexActivity)getActivity()).getAuthManager().isLoggedIn();
                if(isLogin) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyWearAddActivity.class);
                    intent.putExtra("cdtime", selectedDate);
                    startActivity(intent);
                } else{
                    ((WelcomeIndexActivity)getActivity()).getUserLoginText().performClick();
                }
            }
        });

        // Month and day are joined as plain ints, so single-digit parts have no leading zero.
        // loadMonthData relies on the last dash to split off the day.
        this.selectedDate = calendarView.getCurYear() + "-" + calendarView.getCurMonth() + "-" +  calendarView.getCurDay();
        Log.i("wardrobeapp", "init time day is :" + this.selectedDate);

        listView = getActivity().findViewById(R.id.cdListView);
        // Starts with an empty array, so the list is blank until loadWardrobeData's reply replaces
        // the items.
        wardrobeAdapter = new CdListAdapter(getActivity(), new JSONArray());
        listView.setAdapter(wardrobeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the same screen as the add button, but also passes the tapped record as a
                // JSON string, along with the current day.
                JSONObject item = (JSONObject)parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("item", item.toString());
                intent.putExtra("cdtime", selectedDate);
                intent.setClass(getActivity(), MyWearAddActivity.class);
                startActivity(intent);
            }
        });
        // The host calls this through getLoginListener. On logout, an empty array clears both the
        // list and the calendar marks. On login, both requests run again for the current day and
        // its month.
        dataCallback = new DataCallback() {
            @Override
            public void onLogout() {
                wardrobeAdapter.setItems(new JSONArray());
                markSchemeDates(new JSONArray());
            }
            @Override
            public void onLogin(JSONObject data) {
                loadWardrobeData();
                loadMonthData(selectedDate.substring(0, selectedDate.lastIndexOf("-")));
            }
        };
    }

    /*
    年份变化监听
     */
    @Override
    public void onYearChange(int year) {
        // While the year picker is open, the picked year is shown in the month-day text.
        monthDayText.setText(String.valueOf(year));
    }

    @Override
    public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

    }

    /*
    日期选中监听
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
            // Runs on every selection, clicked or not. It restores the texts hidden by the year
            // picker, saves the new day, and starts both requests, so every change of day costs
            // two network calls.
            lunarText.setVisibility(View.VISIBLE);
            yearText.setVisibility(View.VISIBLE);
            monthDayText.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
            yearText.setText(String.valueOf(calendar.getYear()));
            lunarText.setText(calendar.getLunar());
            selectedYear = calendar.getYear();
            // Uses the same unpadded year-month-day form as initViews, so the month request gets
            // the same year-month prefix however the day was picked.
            selectedDate = calendar.getYear() + "-" + calendar.getMonth() + "-" + calendar.getDay();
            Log.i("wardrobeapp", "isClick: " + isClick + "--" + calendar.getYear() + "-" + calendar.getMonth() + "-" + calendar.getDay());
            loadWardrobeData();
            loadMonthData(calendar.getYear() + "-" + calendar.getMonth());
    }

    /**
     * Sends the user id and a year-month value, and expects a JSON array of records that each hold
     * a cdtime field. The reply is turned into calendar marks. If the body is not a JSON array, it
     * is only logged and the marks stay as they were.
     */
    public void loadMonthData(String month){
        Log.i("wardrobeapp", "start load initCdWardrobeDataByMonth");
        // The user id comes from the openId preference. When that is missing, an empty id is sent.
        SharedPreferences pref = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        String url = "http://wardrobe-server.example:65505/wardrobeapp_web/wardrobe/getWardrobeCdListByMonth?userId=" + pref.getString("openId", "") + "&cdtime=" + month;

        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        okhttp3.Request request = new Request.Builder().url(url).build();
        // newBuilder derives a client from the shared one, with a 15-second read timeout for this
        // call only. The shared client keeps its own settings.
        okHttpClient = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // 在这里对请求失败的情况进行处理
                Log.i("wardrobeapp", String.valueOf(e.getLocalizedMessage()));
                // handler was created on the thread that built the fragment, so the posted code
                // runs there. That is where views and toasts may be touched. The isAdded check
                // skips the toast once the fragment has left its activity.
                handler.post(new Runnable(){
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 在这里对请求成功的情况进行处理
                Log.i("wardrobeapp", "onResponse");
                // Reads the whole body into memory before parsing, then closes the response.
                String resStr = response.body().string();
                response.close();
                try {
                    final JSONArray array = new JSONArray(resStr);
                    handler.post(new Runnable(){
                        public void run() {
                            markSchemeDates(array);
                        }
                    });
                }catch (JSONException e){
                    Log.e("wardrobeapp", e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Every cdtime is split on dashes into year, month and day. One marked day is made for each
     * record, keyed by the string form of the day. With an empty array the calendar gets an empty
     * map.
     */
    protected void markSchemeDates(JSONArray array){
        Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();
        for(int i = 0; i < array.length(); i++){
            try {
                String date = array.getJSONObject(i).getString("cdtime");
                final String[] timeStrList = date.split("-");
                int year = Integer.parseInt(timeStrList[0]);
                int month = Integer.parseInt(timeStrList[1]);
                int day = Integer.parseInt(timeStrList[2]);
                // Two equal day objects are built, one as the key's source and one as the value.
                // Records that fall on the same day produce one entry.
                map.put(createScheme(year, month, day, Color.RED, "假").toString(), createScheme(year, month, day, Color.RED, "假"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        calendarView.setSchemeDate(map);
    }

    /**
     * Fetches the records for selectedDate and replaces the list's items with the returned array.
     * If the reply is not a JSON array, a confirm dialog offers to run this method again.
     */
    public void loadWardrobeData(){
        Log.i("wardrobeapp", "start load data...");
        SharedPreferences pref = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        String url = "http://wardrobe-server.example:65505/wardrobeapp_web/wardrobe/getWardrobeCdList?userId=" + pref.getString("openId", "") + "&cdtime=" + selectedDate;

        OkHttpClient okHttpClient = ((MainApplication) getActivity().getApplication()).getOkHttpClient();
        okhttp3.Request request = new Request.Builder().url(url).build();
        okHttpClient = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS).build();
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // 在这里对请求失败的情况进行处理
                Log.i("wardrobeapp", String.valueOf(e.getLocalizedMessage()));
                handler.post(new Runnable(){
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(), "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 在这里对请求成功的情况进行处理
                Log.i("wardrobeapp", "onResponse");
                String resStr = response.body().string();
                response.close();
                try {
                    final JSONArray array = new JSONArray(resStr);
                    handler.post(new Runnable(){
                        public void run() {
                            wardrobeAdapter.setItems(array);
                        };
                    });
                }catch (JSONException e){
                    Log.e("wardrobeapp", e.getLocalizedMessage());
                    handler.post(new Runnable(){
                        public void run() {
                            if (!isAdded()) return;
                            // Confirming starts a new request, which can show this dialog again if
                            // the reply is still invalid.
                            DialogHelper.showConfirmDialog(getActivity(), Html.fromHtml("数据异常，请重新加载？"), 0.2f, new DialogHelper.ConfirmAction() {
                                @Override
                                public void onConfirm() {
                                    loadWardrobeData();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    public DataCallback getLoginListener(){
        return dataCallback;
    }

    /**
     * Lets the host pass login state changes to this fragment. onLogin receives the login data,
     * but the implementation here does not read it.
     */
    public interface DataCallback{

        public void onLogout();

        public void onLogin(JSONObject data);
    }

    public void onClick(View view){
        int viewId = view.getId();
        switch (viewId){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching. The fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_my_wear, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wires the views once the layout exists, so the fields are ready before onResume runs.
        initViews();
    }


    @Override
    public void onPause() {
        Log.i("wardrobeapp","onPause");
        super.onPause();
    }
    @Override
    public void onResume() {
        Log.i("wardrobeapp","onResume");
        super.onResume();
        // Reloads on every resume, so records added or edited in MyWearAddActivity appear after
        // returning. Cutting selectedDate at its last dash drops the day, which leaves the
        // year-month value that loadMonthData expects.
        loadWardrobeData();
        loadMonthData(selectedDate.substring(0, selectedDate.lastIndexOf("-")));
    }


}
