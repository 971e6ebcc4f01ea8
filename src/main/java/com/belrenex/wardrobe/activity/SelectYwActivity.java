/*
 * Lets the user pick one wardrobe item and returns it to the caller. A vertical list shows
 * clothing categories: seven built-in ones, plus the user's custom categories fetched from the
 * server. A two-column staggered grid shows the items of the selected category, also fetched from
 * the server with the user id stored in SharedPreferences. Network callbacks run off the main
 * thread and post every view change through handler. Tapping an item finishes with RESULT_OK,
 * carrying the item's JSON and the imageType extra the activity was started with. onResume
 * rebuilds the category list and reloads category 1 each time the screen returns.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.CommonWardrobeAdapter;
import com.belrenex.wardrobe.adapter.WardrobeTypeAdapter;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.belrenex.wardrobe.view.SpaceItemDecoration;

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

public class SelectYwActivity extends Activity {

    private ImageView backButton;
    private RecyclerView typeRecyclerView,wardrobeRecyclerView;
    private CommonWardrobeAdapter wardrobeAdapter;
    private WardrobeTypeAdapter typeAdapter;
    private TextView tipText;
    private ProgressBar progressBar;
    // 衣物类别数据
    private final String[] typeNames={"外套","裤子","裙子","配饰","帽子","鞋","包包"};
    /**
     * These arrays are read in parallel by index in loadTypeData. Entry i of typeNames pairs with
     * typeIcons[i] and typeIds[i], and the id is the typeId sent to the server.
     */
    private final int[] typeIcons={R.drawable.coat,R.drawable.trousers,R.drawable.skirt,R.drawable.ornament,R.drawable.hat,R.drawable.shoes,R.drawable.bag,R.drawable.graph};
    private final int[] typeIds={1,2,3,4,5,6,7,8};
    /**
     * Shared category list backing typeAdapter. loadTypeData replaces it, loadCustomizeData
     * appends to it, and the type click handler reads the type of a row from it by position.
     */
    List<Map<String,Object>> datalist;
    /**
     * Always holds the array last loaded by loadWardrobes, so the item click handler indexes the
     * same data the grid is showing.
     */
    private JSONArray wardrobeArray =new JSONArray();

    private Handler handler = new Handler();
    /**
     * Read from the starting intent, defaulting to 1, and returned unchanged with the selected
     * item.
     */
    private int imageType = 1;

    public void initViews() {
        datalist=new ArrayList<>();
        imageType = getIntent().getIntExtra("imageType",1);

        backButton=findViewById(R.id.ywSelectBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        typeRecyclerView=findViewById(R.id.ywTypeList);
        typeRecyclerView.setLayoutManager(new GridLayoutManager(this,1));
        typeRecyclerView.setItemAnimator(new DefaultItemAnimator());

        //加载分割线
        typeRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        // The adapter starts with an empty list; rows appear once loadTypeData calls setTypes in
        // onResume.
        typeAdapter = new WardrobeTypeAdapter(this,datalist);
        typeRecyclerView.setAdapter(typeAdapter);
        typeAdapter.setOnItemClickListener(new WardrobeTypeAdapter.OnTypeClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Built-in rows store the type as an Integer and custom rows as a String; toString
                // lets both parse. A custom wardrobeTypeId therefore has to be numeric text.
                String type = datalist.get(position).get("type").toString();
                loadWardrobes(Integer.parseInt(type));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });



        tipText=findViewById(R.id.ywTip);
        progressBar=findViewById(R.id.ywProgressBar);
        wardrobeRecyclerView=findViewById(R.id.ywRecyclerview);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // 是否自动重新排列,防止图片交换
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        wardrobeRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        wardrobeRecyclerView.setItemAnimator(new DefaultItemAnimator());

        //加载分割线
        wardrobeRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        wardrobeAdapter = new CommonWardrobeAdapter(this, wardrobeArray);
        wardrobeRecyclerView.setAdapter(wardrobeAdapter);
        wardrobeAdapter.setItemListener(new CommonWardrobeAdapter.CommonItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    Log.i("appdev","选择衣物："+wardrobeArray.getJSONObject(position));

                    Intent intent = new Intent();
                    intent.putExtra("imageType",imageType);
                    // The item goes back as a JSON string; the caller has to parse it again.
                    intent.putExtra("selectYw", wardrobeArray.getJSONObject(position).toString());
                    setResult(RESULT_OK,intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
    }

    private final String queryWardrobeUrl = "http://wardrobe-server.example:65505/appdev_web/wardrobe/getWardrobeList";


    /**
     * Fetches the current user's items for one category and replaces the grid's contents. The
     * progress bar stays visible until either the failure path or the response path hides it.
     */
    public void loadWardrobes(final int type){
        Log.i("appdev","start load data...");
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences sp = getSharedPreferences("wardrobe",MODE_PRIVATE);
        String userId = sp.getString("openId","");
        // The user id comes from the openId key and falls back to the empty string. For type 3,
        // the query becomes ?userId=<id>&typeId=3.
        String url = queryWardrobeUrl +"?userId="+userId+"&typeId="+type;
        OkHttpClient okHttpClient = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // newBuilder derives a client with a 15-second read timeout. It shares the application
        // client's connection pool and leaves the shared client itself unchanged.
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("appdev",String.valueOf(e.getLocalizedMessage()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(SelectYwActivity.this,"连接服务器失败！",Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("appdev","onResponse");
                        // The body can be read only once, so it is read into a string and the
                        // response is then closed. A non-JSON body falls through to the
                        // JSONException branch.
                        String responseData=response.body().string();
                        response.close();
                        try {
                            final JSONArray array = new JSONArray(responseData);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The field and the adapter are updated together on the main
                                    // thread, so clicks always index the array that is displayed.
                                    wardrobeArray = array;
                                    progressBar.setVisibility(View.GONE);
                                    // An empty array shows the tip text in place of the grid.
                                    if(array.length()==0){
                                        tipText.setVisibility(View.VISIBLE);
                                    }else {
                                        tipText.setVisibility(View.GONE);
                                    }
                                    wardrobeAdapter.setItems(array);
                                }
                            });

                        } catch (JSONException e) {
                            Log.e("appdev",e.getLocalizedMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    // On a malformed response, a confirm dialog offers a retry
                                    // that calls loadWardrobes again with the same type.
                                    DialogHelper.showConfirmDialog(SelectYwActivity.this, Html.fromHtml("数据异常，请重新加载？"), 0.2f, new DialogHelper.ConfirmAction() {
                                        @Override
                                        public void onConfirm() {
                                            loadWardrobes(type);
                                        }
                                    });
                                }
                            });

                        }
                    }
                });

    }
    /**
     * Resets datalist to the seven built-in categories and pushes the list to the adapter. Because
     * it runs synchronously before loadCustomizeData in onResume, repeated resumes do not pile up
     * duplicate custom rows.
     */
    public List<Map<String,Object>> loadTypeData(){
        datalist=new ArrayList<>();
        for (int i=0;i<typeNames.length;i++){
            Map<String,Object> item=new HashMap<>();
            item.put("icon",typeIcons[i]);
            item.put("title",typeNames[i]);
            item.put("type",typeIds[i]);
            datalist.add(item);
        }
        typeAdapter.setTypes(datalist);
        return datalist;
    }

    private final String queryCustomWardrobeUrl = "http://wardrobe-server.example:65505/appdev_web/wardrobeCustomize/getCustomWardrobeList";

    /**
     * Appends the user's custom categories to the current datalist once the server replies. Only a
     * response whose status is 0 is used; any other status leaves the list unchanged without a
     * message.
     */
    public void loadCustomizeData(){
        Log.i("appdev","select yw initCustomizeData...");

        SharedPreferences sp = getSharedPreferences("wardrobe",MODE_PRIVATE);
        String userId = sp.getString("openId","");
        String url = queryCustomWardrobeUrl +"?userId="+userId;
        OkHttpClient okHttpClient = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("appdev",String.valueOf(e.getLocalizedMessage()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SelectYwActivity.this,"连接服务器失败！",Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("appdev","onResponse");
                        String responseData=response.body().string();
                        response.close();
                        try {
                            // The response must be an object with a status field, and its data
                            // array is used when status is 0. A missing field throws JSONException
                            // and shows the connection toast.
                            JSONObject object = new JSONObject(responseData);

                            if(object.getInt("status")==0){
                                final JSONArray dataArray = object.getJSONArray("data");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            for (int i=0;i<dataArray.length();i++){
                                                JSONObject obj = dataArray.getJSONObject(i);
                                                Map<String,Object> item=new HashMap<>();
                                                // Every custom category gets the same generic
                                                // clothes icon, because the server data supplies
                                                // only a name and a type id.
                                                item.put("icon",R.drawable.clothes);
                                                item.put("title",obj.getString("wardrobeName"));
                                                item.put("type",obj.getString("wardrobeTypeId"));
                                                datalist.add(item);
                                            }
                                            // Appending happens on the main thread, after
                                            // loadTypeData has already reset the list, and the
                                            // adapter is refreshed once after the loop.
                                            typeAdapter.setTypes(datalist);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }
                        } catch (JSONException e) {
                            Log.e("appdev",e.getLocalizedMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SelectYwActivity.this,"连接服务器失败！",Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_yw);
        initViews();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The order matters. The list is rebuilt before custom rows are appended, and category 1
        // is shown by default each time the activity resumes.
        loadTypeData();
        loadWardrobes(1);
        loadCustomizeData();
    }
}
