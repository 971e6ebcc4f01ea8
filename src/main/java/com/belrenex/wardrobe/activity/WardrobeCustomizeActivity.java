/*
 * Lists the user's custom wardrobes, fetched from the server, and routes taps to other screens.
 * onCreate builds the RecyclerView around the wardrobeList array and then calls loadWardrobes.
 * That method sends the request on an OkHttp worker thread and posts the result back through
 * handler, where wardrobeList and the adapter's items are replaced together. Every child screen is
 * started for a result, and onActivityResult reloads on each return, so what is shown follows the
 * server after any add, edit or garment change.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.CustomizeWardrobeAdapter;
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
import org.json.JSONObject;

/**
 * The user's custom wardrobes: tap opens its garments, long press edits it, 新建 adds one.
 */
public class WardrobeCustomizeActivity extends Activity {

    /**
     * The click handlers read items from this array by adapter position. A successful load swaps
     * in a new array rather than changing this one, and the swap happens in the same runnable as
     * adapter.setItems, so the positions always match.
     */
    private JSONArray wardrobeList = new JSONArray();
    private CustomizeWardrobeAdapter adapter;
    private TextView emptyTipView;
    /**
     * Created during field initialisation on the main thread, so it posts to the main looper. The
     * OkHttp callbacks use it for every view or toast change.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wardrobe_customize);
        findViewById(R.id.customizeBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.customizeAddBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WardrobeCustomizeActivity.this, CustomizeAddActivity.class);
                // Request code 1 is never inspected. onActivityResult reloads for every return,
                // whatever the code or result.
                startActivityForResult(intent, 1);
            }
        });
        emptyTipView = findViewById(R.id.customizeEmptyTip);
        RecyclerView recyclerView = findViewById(R.id.customizeRecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        adapter = new CustomizeWardrobeAdapter(this, wardrobeList);
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new CustomizeWardrobeAdapter.CustomizeItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // position indexes wardrobeList. A JSONException, such as a missing key, is
                    // only printed, so the tap then does nothing.
                    JSONObject item = wardrobeList.getJSONObject(position);
                    Intent intent = new Intent(WardrobeCustomizeActivity.this, CommonWardrobeListActivity.class);
                    // The server item's wardrobeTypeId and wardrobeName are passed on as the list
                    // screen's extras.
                    intent.putExtra("wardrobeType", item.getString("wardrobeTypeId"));
                    intent.putExtra("typeName", item.getString("wardrobeName"));
                    startActivityForResult(intent, 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                try {
                    Intent intent = new Intent(WardrobeCustomizeActivity.this, CustomizeAddActivity.class);
                    // The whole item travels as serialized JSON under "item". The add button sends
                    // no extras, so the presence of "item" is what separates an edit from a new
                    // wardrobe.
                    intent.putExtra("item", wardrobeList.getJSONObject(position).toString());
                    startActivityForResult(intent, 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        loadWardrobes();
    }

    public void loadWardrobes() {
        // With no saved user, openId is "" and the request still goes out with an empty userId.
        String userId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");
        String url = "http://wardrobe.example:65505/fliao_web/wardrobeCustomize/getCustomWardrobeList?userId=" + userId;
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // newBuilder derives a client that shares the application client's pool and interceptors
        // but waits up to 15 s for reads. The shared client itself keeps its own timeout.
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The callback runs on an OkHttp thread, so the toast is posted to the main
                // thread.
                Log.i("wardrobe", e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WardrobeCustomizeActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully into a String before the response is closed.
                String result = response.body().string();
                response.close();
                try {
                    JSONObject json = new JSONObject(result);
                    // A non-zero status is turned into a JSONException so it takes the same path
                    // as malformed JSON: a log entry, the data-error toast, and the current list
                    // left unchanged.
                    if (json.getInt("status") != 0) {
                        throw new JSONException("status " + json.getInt("status"));
                    }
                    final JSONArray items = json.getJSONArray("data");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both the field and the adapter are updated on the main thread, so a
                            // click never sees a list that differs from what is drawn.
                            wardrobeList = items;
                            // An empty data array ([]) shows the empty tip; one or more items hide
                            // it.
                            emptyTipView.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
                            adapter.setItems(items);
                        }
                    });
                } catch (JSONException e) {
                    Log.e("wardrobe", e.getLocalizedMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WardrobeCustomizeActivity.this, "数据异常，请稍后重试！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * CustomizeAddActivity and CommonWardrobeListActivity set no result, so any return reloads the list
     * (names and garment counts may have changed).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loadWardrobes();
    }
}
