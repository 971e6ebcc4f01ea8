/*
 * Shows the signed-in user's liked wardrobe items in a staggered grid, fetched as a JSON array
 * from the server on every resume and on pull-to-refresh. The activity and its adapter share one
 * JSONArray, and each item carries a "box" flag (0 or 1) that marks it as selected while the
 * long-press bottom bar is open; the delete, share, edit and cancel actions all scan that flag.
 * Network callbacks arrive on OkHttp's background threads and hand their results to a main-thread
 * Handler before touching any view. The column count changes through a toggle button and through
 * orientation changes.
 */
package com.belrenex.wardrobe.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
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
import com.belrenex.wardrobe.adapter.CommonWardrobeAdapter2;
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

public class MyLikeActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Replaced wholesale by each successful load; the adapter starts with this initial empty
     * array, so the click handlers index into whatever array was last assigned here.
     */
    private JSONArray wardrobeItems = new JSONArray();
    private ImageView switchColumnButton;
    private ImageView backButton;

    /**
     * Created by a field initialiser, which runs on the main thread when the activity is
     * instantiated, so everything posted to it runs on the UI thread.
     */
    private Handler handler = new Handler();
    private CommonWardrobeAdapter2 adapter;
    private TextView wardrobeTipView;

    private LinearLayout longOperLayout;
    private TextView selectedText;
    private ImageView deleteButton;
    private ImageView cancelButton;
    private ImageView editButton;

    private String currentId = "-1";

    public void initViews(){
        wardrobeTipView = findViewById(R.id.likeWardrobeTip);

        backButton = findViewById(R.id.likeBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLikeActivity.this.finish();
            }
        });

        switchColumnButton = findViewById(R.id.likeSwitchColumn);
        switchColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on the layout giving the button an initial tag; "one" means the grid
                // currently has one column, so a tap switches it to two, and any other tag
                // switches back to one.
                if(switchColumnButton.getTag().toString().equals("one")){
                    switchColumnButton.setTag("two");
                    switchColumnButton.setImageResource(R.drawable.two);
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    // Replacing the layout manager keeps the adapter and its data; only the span
                    // count changes.
                    recyclerView.setLayoutManager(layoutManager);
                }else{
                    switchColumnButton.setTag("one");
                    switchColumnButton.setImageResource(R.drawable.one);
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                    recyclerView.setLayoutManager(layoutManager);
                }
            }
        });
        progressBar = findViewById(R.id.likeWardrobeProgressBar);

        // 瀑布流
        recyclerView = findViewById(R.id.likeWardrobeRecyclerview);
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // With gap handling off, items are not moved between columns to fill gaps while scrolling.
        gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        SpaceItemDecoration decoration = new SpaceItemDecoration(10);
        recyclerView.addItemDecoration(decoration);

        // The adapter receives the same array reference, so flag changes made here through
        // put("box", ...) are visible to it before it is told to redraw.
        adapter = new CommonWardrobeAdapter2(this,wardrobeItems);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new CommonWardrobeAdapter2.OnWardrobeItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    Intent intent = new Intent();
                    // The item goes into the Intent as its JSON text, because extras cannot hold a
                    // JSONObject directly.
                    intent.putExtra("wardrobeItem",wardrobeItems.getJSONObject(position).toString());
                    intent.setClass(MyLikeActivity.this, WardrobeImageShowActivity.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press first clears "box" on every item and then sets it on the pressed
                // one, so selection mode always opens with exactly one item selected, for example
                // position 3 gets 1 and every other position gets 0.
                try {
                    for (int i = 0; i < wardrobeItems.length(); i++) {
                        JSONObject object = wardrobeItems.getJSONObject(i);
                        object.put("box",0);
                    }
                    wardrobeItems.getJSONObject(position).put("box",1);
                    // True is passed here and false by the cancel button, marking entry into and
                    // exit from selection mode.
                    adapter.setDataWithSelection(wardrobeItems,true);
                    longOperLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        initBottomBar();

        refreshLayout = findViewById(R.id.likeSwipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_refresh,R.color.color_refresh,R.color.color_refresh,R.color.color_refresh);
        //刷新监听
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("wardrobe_app","refresh...");
                // Posted to the handler rather than run inline, so the spinner and the load start
                // after the listener has returned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                        loadLikeList();
                    }
                });
            }
        });

    }

    /**
     * Count is the number of selected items; edit is enabled only for exactly one, so a count of 2
     * or 0 disables it while delete and share stay available.
     */
    public void updateSelectionState(int count){
        selectedText.setText("已选择:("+count+")");
        editButton.setEnabled(count == 1);
    }

    /**
     * Sends one GET for one item, with the owner id and the item id in the query string. A failed
     * connection only shows a toast; any response, whatever its status, is logged and then
     * triggers a reload and a cancel of the selection.
     */
    public void deleteWardrobe(int id,String userId){
        String url = "http://wardrobe-api.example:65505/wardrobe_app_web/wardrobe/wardrobeDelete?userId="+userId+"&id="+id;
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // The derived client keeps the application client's settings but uses a 15 000 ms read
        // timeout for this call only.
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyLikeActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so it is copied to a string and the
                        // response closed before the UI work is posted.
                        String data = response.body().string();
                        response.close();
                        Log.i("wardrobe_app",data);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadLikeList();
                                // Clicking cancel reuses its handler to hide the bottom bar and
                                // reset every "box" flag.
                                cancelButton.performClick();
                            }
                        });
                    }
                });
    }

    public void initBottomBar(){
        longOperLayout = findViewById(R.id.likeLongOperLinear);
        selectedText = findViewById(R.id.likeSelectedText);
        deleteButton = findViewById(R.id.likeDeleteBtn);
        editButton = findViewById(R.id.likeEditBtn);
        ImageView shareButton = findViewById(R.id.likeShareBtn);
        cancelButton = findViewById(R.id.likeCancelBtn);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One request is sent per item with "box" equal to 1, and each completion reloads
                // the list on its own. An item missing "id", "userId" or "box" throws, is logged,
                // and the loop goes on to the next item.
                for (int i = 0; i < wardrobeItems.length(); i++) {
                    try {
                        JSONObject object = wardrobeItems.getJSONObject(i);
                        int id = object.getInt("id");
                        String userId = object.getString("userId");
                        int box = object.getInt("box");
                        if(box == 1){
                            // 进行删除
                            deleteWardrobe(id,userId);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each selected item adds one line, its name and image value separated by two
                // spaces; with nothing selected the shared text is empty.
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < wardrobeItems.length(); i++) {
                    try {
                        JSONObject object = wardrobeItems.getJSONObject(i);
                        String name = object.getString("name");
                        String image = object.getString("image");
                        int box = object.getInt("box");
                        if(box == 1){
                            stringBuffer.append(name + "  " + image + "\n");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                String shareText = stringBuffer.toString();
                AppUtils.shareText(MyLikeActivity.this, shareText);

            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject object  = null;
                int i = 0;
                // The loop stops at the first item whose "box" is 1, leaving i at that index; when
                // nothing matches, i ends equal to the array length, which the check below
                // detects.
                for (; i < wardrobeItems.length(); i++) {
                    try {
                        object = wardrobeItems.getJSONObject(i);
                        int box = object.getInt("box");
                        if(box == 1){
                            // 进行修改，获取到当前wardrobe的id
                            break;
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // no selected item found
                if (i >= wardrobeItems.length()) {
                    object = null;
                }
                Intent intent = new Intent();
                intent.putExtra("item",object.toString());
                try {
                    // The type id is sent as the string form of its integer value.
                    intent.putExtra("wardrobeType",""+object.getInt("wardrobeTypeId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.setClass(MyLikeActivity.this,AddWardrobeActivity.class);
                // Request code 2 lets onActivityResult recognise the return from the edit screen.
                startActivityForResult(intent,2);

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the bar, resets every "box" flag to 0, and tells the adapter to leave
                // selection mode.
                longOperLayout.setVisibility(View.GONE);
                try {
                    for (int i = 0; i < wardrobeItems.length(); i++) {
                        JSONObject object = wardrobeItems.getJSONObject(i);
                        object.put("box",0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setDataWithSelection(wardrobeItems,false);
            }
        });
    }

    /**
     * Shows the spinner and asks the server for the star list of the user stored under "openId",
     * which is empty when no one has signed in. Every outcome hides the spinner and stops the
     * refresh indicator on the main thread. Success swaps in the parsed array; a failed connection
     * shows a toast; a body that is not a JSON array shows a dialog offering a retry.
     */
    public void loadLikeList(){
        Log.i("wardrobe_app","start load data...");
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences sharedPreferences = getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("openId","");
        String url = "http://wardrobe-api.example:65505/wardrobe_app_web/wardrobe/getWardrobeStarList?userId=" + userId;
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        Log.i("wardrobe_app",e.getLocalizedMessage());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                                Toast.makeText(MyLikeActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        Log.i("wardrobe_app","onResponse");
                        String data = response.body().string();
                        response.close();
                        try {
                            // Parsing happens on the background thread, so only the finished array
                            // is handed to the UI thread.
                            final JSONArray array = new JSONArray(data);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The field is reassigned before the adapter gets the same
                                    // array, so positions from later clicks index the list that is
                                    // on screen.
                                    wardrobeItems = array;
                                    progressBar.setVisibility(View.GONE);
                                    refreshLayout.setRefreshing(false);
                                    // An empty array, for example a user with no liked items,
                                    // shows the tip view instead of a blank grid.
                                    if(array.length() == 0){
                                        wardrobeTipView.setVisibility(View.VISIBLE);
                                    }else{
                                        wardrobeTipView.setVisibility(View.GONE);
                                    }
                                    adapter.setData(array);
                                    // A reload always ends selection mode on screen by hiding the
                                    // bottom bar.
                                    longOperLayout.setVisibility(View.GONE);
                                }
                            });
                        } catch (JSONException e) {
                            Log.e("wardrobe_app",e.getLocalizedMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    refreshLayout.setRefreshing(false);
                                    // Confirming calls loadLikeList again, so each repeated bad
                                    // response brings up a new dialog.
                                    DialogHelper.showConfirmDialog(MyLikeActivity.this, Html.fromHtml("数据异常，请重新加载？"), 0.2F, new DialogHelper.ConfirmAction() {
                                        @Override
                                        public void onConfirm() {
                                            loadLikeList();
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
        // Either request code counts only when the result code is 2; the selection is cleared
        // before the reload so the bar and flags are reset.
        if((resultCode == 2 && requestCode == 1) || (resultCode == 2 && requestCode == 2)){
            cancelButton.performClick();
            loadLikeList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only when the activity handles the configuration change itself
        // instead of being recreated. Landscape gets four columns and portrait one; the toggle
        // button's tag and icon are left as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // port set to 1
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_like);
        // Views must exist before onResume, which triggers the first load.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the activity, so the list is fetched again
        // each time it comes back into view.
        loadLikeList();
    }

}
