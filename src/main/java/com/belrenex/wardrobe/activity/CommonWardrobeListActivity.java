/*
 * Shows one category's wardrobe items in a RecyclerView, loaded from the server on every resume
 * and pull-to-refresh, and lets the user select items for delete, share or edit. onCreate reads
 * the category id, then initViews wires the list, the header buttons and the refresh gesture, and
 * calls initOperationViews for the bottom action bar. Selection is kept as a "box" flag (1
 * selected, 0 not) inside each JSON object of wardrobeList, which the adapter and every action
 * handler read. OkHttp callbacks run off the UI thread, so every UI change is posted through the
 * shared handler.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.CommonWardrobeAdapter;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.DialogHelper;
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
 * Builds the category list screen: a one-column or two-column staggered list, selection by long
 * press, and add, edit, delete and share actions.
 */
public class CommonWardrobeListActivity extends Activity {

    private RecyclerView recyclerView;
    private CommonWardrobeAdapter adapter;
    /**
     * Replaced in onCreate by the "wardrobeType" extra; it is sent as the typeId query parameter
     * and passed on as the default type for add and edit.
     */
    private String typeId = "-1";
    private ProgressBar loadingBar;
    private ImageView switchColumnBtn;
    private ImageView backButton;
    private TextView addWardrobeBtn;
    
    //存放云端数据
    private JSONArray wardrobeList = new JSONArray();
    private TextView titleView;
    private TextView emptyTipView;
    private SwipeRefreshLayout refreshLayout;
    private TextView commonTipsView;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; the network callbacks need this to touch views.
     */
    private Handler handler = new Handler();

    public void initViews() {
        commonTipsView = findViewById(R.id.wardrobeCommonTips);
        // Hides the tips banner 5000 ms after the screen is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                commonTipsView.setVisibility(View.GONE);
            }
        },5000);

        titleView = findViewById(R.id.listTitle);
        titleView.setText("分类列表(" + getIntent().getStringExtra("typeName") + ")");
        emptyTipView = findViewById(R.id.commonWardrobeTip);

        //添加衣物
        addWardrobeBtn = findViewById(R.id.wardrobeAdd);
        addWardrobeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                //传递typeId作为添加衣物的defaultTypeId
                intent.putExtra("wardrobeType", typeId);
                intent.setClass(CommonWardrobeListActivity.this, AddWardrobeActivity.class);
                // Request code 1 marks an add; onActivityResult treats it the same as an edit.
                startActivityForResult(intent, 1);
            }
        });

        //返回退回事件
        backButton = findViewById(R.id.listBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //控制列表两列、一列显示切换效果
        switchColumnBtn = findViewById(R.id.switchColumn);
        switchColumnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag holds the current column mode: tag "one" switches to two
                // columns and tag "two" switches back to one, with a new layout manager each time.
                if (switchColumnBtn.getTag().toString().equals("one")) {
                    switchColumnBtn.setTag("two");
                    switchColumnBtn.setImageResource(R.drawable.two);
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                } else {
                    switchColumnBtn.setTag("one");
                    switchColumnBtn.setImageResource(R.drawable.one);
                    recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
                }
            }
        });

        loadingBar = findViewById(R.id.commonWardrobeProgressBar);

        recyclerView = findViewById(R.id.commonWardrobeRecyclerview);
        // Starts with one column to match the "one" tag the switch button expects;
        // GAP_HANDLING_NONE stops the layout from moving items between spans to close gaps.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));
        // The adapter gets the same JSONArray instance, so "box" flags written into it are visible
        // to the adapter once it is told to redraw.
        adapter = new CommonWardrobeAdapter(this, wardrobeList);
        recyclerView.setAdapter(adapter);
        //添加列表行中的事件
        adapter.setItemListener(new CommonWardrobeAdapter.CommonItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                //到内容展示界面
                try {
                    Intent intent = new Intent();
                    // The item goes across as its JSON text because an Intent carries a String and
                    // not a JSONObject.
                    intent.putExtra("wardrobeItem", wardrobeList.getJSONObject(position).toString());
                    intent.setClass(CommonWardrobeListActivity.this, WardrobeImageShowActivity.class);
                    CommonWardrobeListActivity.this.startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
                //长按列表行事件，勾选该行并显示底部操作栏
                try {
                    // Clears every flag first so a long press always starts a selection of exactly
                    // one item, e.g. a press on position 3 leaves only item 3 at box 1.
                    for (int i = 0; i < wardrobeList.length(); i++) {
                        wardrobeList.getJSONObject(i).put("box", 0);
                    }
                    wardrobeList.getJSONObject(position).put("box", 1);
                    adapter.setItemsAndSelection(wardrobeList, true);
                    // longOperLayout is assigned in initOperationViews further down; this is safe
                    // because a long press can only come after initViews has returned.
                    longOperLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //longOperLayout visible只有当长按列表行时，才会激活！
        initOperationViews();

        //添加swipe
        refreshLayout = findViewById(R.id.wardrobeSwipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_refresh, R.color.color_refresh, R.color.color_refresh,
                R.color.color_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("wardrobeapp","refresh...");
                // Posting puts the spinner update and the reload on the handler's queue instead of
                // running them inside the refresh callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        loadWardrobeList();
                    }
                });
            }
        });
    }

    private ImageView deleteButton, editButton, cancelButton;
    private LinearLayout longOperLayout;
    private TextView selectedText;

    /**
     * Sets the selected-count label and enables edit only for exactly one item: a count of 2
     * disables it, and so does 0.
     */
    public void updateSelectedCount(int count) {
        selectedText.setText("已选择:(" + count + ")");
        editButton.setEnabled(count == 1);
    }

    /**
     * Sends one delete request for a single item id; the delete button calls it once for each
     * checked item.
     */
    public void deleteWardrobe(int id, String userId){
        String url = "http://wardrobe-server.example:65505/wardrobeapp_web/wardrobe/wardrobeDelete?userId=" + userId + "&id=" + id;
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        // Derives a client from the application's shared one with a 15-second read timeout; the
        // shared client's own settings stay as they were.
        Call call = okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure only shows a toast, so the list and the selection stay as they were.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CommonWardrobeListActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory, so the response can be closed right
                // away; the text is only logged, and the status code is not checked.
                String responseStr = response.body().string();
                response.close();
                Log.i("wardrobeapp", responseStr);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any response, whatever its content, reloads the list and clears
                        // selection mode by running the cancel button's handler.
                        loadWardrobeList();
                        cancelButton.performClick();
                    }
                });

            }
        });
    }

    //底部长按出现编辑菜单
    public void initOperationViews() {
        // All four action buttons work on the "box" flags in wardrobeList rather than on the
        // adapter's state.
        longOperLayout = findViewById(R.id.fileLongOperLinear);
        selectedText = findViewById(R.id.fileSelectedText);

        deleteButton = findViewById(R.id.fileDeleteBtn);
        ImageView shareButton = findViewById(R.id.fileShareBtn);
        editButton = findViewById(R.id.fileEditBtn);
        cancelButton = findViewById(R.id.fileCancelBtn);

        //删除事件
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks the whole list and starts one independent delete per checked item; each
                // finished request triggers its own reload and cancel.
                for (int i = 0; i < wardrobeList.length(); i++) {
                    try {
                        JSONObject wardrobeItem = wardrobeList.getJSONObject(i);
                        int id = wardrobeItem.getInt("id");
                        String userId = wardrobeItem.getString("userId");
                        int check = wardrobeItem.getInt("box");
                        if (check == 1) {
                            deleteWardrobe(id, userId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        //分享事件
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one line per checked item, name and image separated by two spaces; two
                // checked items give two lines, and none gives an empty string.
                StringBuffer wardrobeStr = new StringBuffer();
                for (int i = 0; i < wardrobeList.length(); i++) {
                    try {
                        JSONObject wardrobeItem = wardrobeList.getJSONObject(i);
                        String name = wardrobeItem.getString("name");
                        String image = wardrobeItem.getString("image");
                        int check = wardrobeItem.getInt("box");
                        if (check == 1) {
                            wardrobeStr.append(name + "  " + image + "\n");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AppUtils.shareText(CommonWardrobeListActivity.this, wardrobeStr.toString());
            }
        });

        //编辑事件
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first checked item; the edit button is enabled only when
                // updateSelectedCount was given a count of exactly one.
                JSONObject item = null;
                for (int i = 0; i < wardrobeList.length(); i++) {
                    try {
                        JSONObject candidate = wardrobeList.getJSONObject(i);
                        if (candidate.getInt("box") == 1) {
                            item = candidate;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("item", item.toString());
                intent.putExtra("wardrobeType", typeId);
                intent.setClass(CommonWardrobeListActivity.this, AddWardrobeActivity.class);
                // Request code 2 marks an edit; the bar is hidden right away, while the flags stay
                // set until cancel runs.
                startActivityForResult(intent, 2);
                longOperLayout.setVisibility(View.GONE);
            }
        });

        //取消事件
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                longOperLayout.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < wardrobeList.length(); i++) {
                        wardrobeList.getJSONObject(i).put("box", 0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // false takes the adapter out of selection mode, after every flag has been reset
                // to 0.
                adapter.setItemsAndSelection(wardrobeList, false);
            }
        });
    }

    //加载衣物列表
    public void loadWardrobeList() {
        Log.i("wardrobeapp", "start load data...");

        // Also called from onResume, the refresh gesture, each finished delete and the retry
        // dialog, so several loads can overlap; whichever finishes last sets the list.
        loadingBar.setVisibility(View.VISIBLE);

        SharedPreferences prefs = this.getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        // The user id comes from the "openId" preference, with an empty default when it has not
        // been stored.
        String userId = prefs.getString("openId", "");
        String url = "http://wardrobe-server.example:65505/wardrobeapp_web/wardrobe/getWardrobeList?userId=" + userId + "&typeId=" + typeId;
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("wardrobeapp", e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadingBar.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                        Toast.makeText(CommonWardrobeListActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("wardrobeapp", "onResponse");
                final String responseStr = response.body().string();
                // The body is read in full before closing, so parsing below works on a plain
                // string.
                response.close();

                try {
                    // The response must be a top-level JSON array; an object or non-JSON text goes
                    // to the catch branch.
                    final JSONArray items = new JSONArray(responseStr);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Replaces the array reference the action handlers read, and setItems
                            // hands the same array to the adapter, so both see the same objects.
                            wardrobeList = items;
                            loadingBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            // The empty-state tip is shown only when the server returns zero
                            // items.
                            emptyTipView.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
                            adapter.setItems(items);
                            // Any open selection bar is hidden because its flags belonged to the
                            // old array.
                            longOperLayout.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    Log.e("wardrobeapp", e.getLocalizedMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                            // Stops both progress indicators and offers a confirm dialog whose
                            // confirm action calls loadWardrobeList again.
                            DialogHelper.showConfirmDialog(CommonWardrobeListActivity.this, Html.fromHtml("数据异常，请重新加载？"), 0.2f, new DialogHelper.ConfirmAction() {
                                @Override
                                public void onConfirm() {
                                    //确认后重新加载
                                    loadWardrobeList();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 1 (add) and 2 (edit) share one branch, and only a result code of 2 leaves
        // selection mode and reloads.
        switch (requestCode) {
            case 1:
            case 2:
            {
                if(resultCode == 2){
                    //取消长按，重新加载数据
                    cancelButton.performClick();
                    loadWardrobeList();
                }
            }
            break;
        }
    }

    /**
     * Picks the column count from orientation: four columns in landscape and one in portrait. The
     * switch button's tag is not updated, so its next tap goes by the old mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //加载横屏布局事件
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //加载竖屏布局事件
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_wardrobe_list);

        // Must run before initViews, because the add button captures typeId when it is clicked and
        // the list load reads it.
        typeId = getIntent().getStringExtra("wardrobeType");

        //初始化界面
        initViews();

    }

    /**
     * Reloads on every return to the foreground, so changes made on other screens show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //加载列表数据
        loadWardrobeList();
    }
}
