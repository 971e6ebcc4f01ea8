/*
 * Shows a grid of wardrobe goods fetched from one of three server lists, chosen by the requestType
 * intent extra, under a title taken from requestTitle. initView builds the grid, hooks item clicks
 * to open WardrobeImageShowActivity, wires the screenshot button and then calls loadData. loadData
 * queues an HTTP GET whose callback posts back to the main thread, where the parsed array replaces
 * both dataArray and the adapter's items. A malformed reply brings up a dialog that reruns
 * loadData with the same type.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.DataShowCommonAdapter;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.belrenex.wardrobe.utils.ScreenshotUtils;
import com.belrenex.wardrobe.view.SpaceItemDecoration;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class DataShowCommonActivity extends Activity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private DataShowCommonAdapter adapter;
    /**
     * Starts empty and is replaced, not mutated, on each successful load. Click handling indexes
     * into it, so it must hold the same array the adapter displays.
     */
    private JSONArray dataArray = new JSONArray();
    private Handler handler = new Handler();
    private TextView tipView, titleView;

    public void initView() {
        // Defaults to 1 when absent. In loadData, 1, 2 and 3 select the price, time and frequency
        // lists, and type 2 also narrows the grid.
        final int requestType = getIntent().getIntExtra("requestType", 1);
        findViewById(R.id.commonTjBackBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.commonTjShotText).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bitmap bitmap = ScreenshotUtils.captureScreen(DataShowCommonActivity.this);
                ScreenshotUtils.saveScreenshot(DataShowCommonActivity.this, bitmap, true);
            }
        });
        titleView = findViewById(R.id.commonTjTitle);

        titleView.setText(getIntent().getStringExtra("requestTitle"));
        tipView = findViewById(R.id.tjCommonTip);
        progressBar = findViewById(R.id.tjCommonProgressBar);
        recyclerView = findViewById(R.id.tjCommonRecyclerView);
        // Four columns per row, or two when requestType is 2; for example, eleven items of type 1
        // fill three rows, the last holding three.
        int spanCount = 4;
        if (requestType == 2) {
            spanCount = 2;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        // The adapter receives requestType as well, and holds the initial empty array until
        // loadData supplies data.
        adapter = new DataShowCommonAdapter(this, dataArray, requestType);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new DataShowCommonAdapter.DataItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Log.i("fliao", "选择衣物：" + dataArray.getJSONObject(position));
                    Intent intent = new Intent();
                    // The chosen item is passed on as a JSON string under "wardrobeItem"; a
                    // position outside dataArray throws JSONException, which is only logged.
                    intent.putExtra("wardrobeItem", dataArray.getJSONObject(position).toString());
                    intent.setClass(DataShowCommonActivity.this, WardrobeImageShowActivity.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        // Called last so that progressBar, tipView and adapter exist before the callback can touch
        // them.
        loadData(requestType);
    }

    /**
     * Can run again from the retry dialog; each call shows the progress bar and issues a new
     * request.
     */
    public void loadData(final int requestType) {
        Log.i("fliao", "start load data...");
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences shp = getSharedPreferences("wardrobe", MODE_PRIVATE);
        String openId = shp.getString("openId", "");
        // requestType values other than 1, 2 and 3 leave this empty.
        String url = "";
        if (requestType == 1) {
            url = "http://wardrobe.example:65505/fliao_web/wardrobe/getWardrobeGoodListByPrice?userId=" + openId;
        } else if (requestType == 2) {
            url = "http://wardrobe.example:65505/fliao_web/wardrobe/getWardrobeGoodListByTime?userId=" + openId;
        } else if (requestType == 3) {
            url = "http://wardrobe.example:65505/fliao_web/wardrobe/getWardrobeGoodListFrequency?userId=" + openId;
        }
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("fliao", String.valueOf(e.getLocalizedMessage()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(DataShowCommonActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("fliao", "onResponse");
                        String respText = response.body().string();
                        response.close();
                        try {
                            // The reply must be a top-level JSON array; any other shape, such as
                            // an object, throws and leads to the retry dialog.
                            final JSONArray array = new JSONArray(respText);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The field and the adapter are updated together in one
                                    // main-thread runnable, so a click never looks up a list
                                    // different from the one drawn.
                                    dataArray = array;
                                    progressBar.setVisibility(View.GONE);
                                    // The tip appears only for an empty array: [] shows it, and
                                    // any item hides it.
                                    tipView.setVisibility(array.length() == 0 ? View.VISIBLE : View.GONE);
                                    adapter.setItems(array);
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("fliao", e.getLocalizedMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    DialogHelper.showConfirmDialog(DataShowCommonActivity.this, Html.fromHtml("数据异常，请重新加载？"), 0.2f, new DialogHelper.ConfirmAction() {
                                        @Override
                                        public void onConfirm() {
                                            // Retries with the same requestType that was captured
                                            // when loadData was first called.
                                            loadData(requestType);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_show_common);
        initView();
    }
}
