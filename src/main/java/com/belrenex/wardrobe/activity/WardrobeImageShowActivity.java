/*
 * Shows one wardrobe item passed in as JSON through the launching intent, with its image, name and
 * a description panel that toggles on tap. From the same screen the user can star or unstar the
 * item, save its image to the gallery with a long press, or move it to another category through a
 * grid dialog. The dialog lists fixed built-in categories plus the user's custom wardrobes fetched
 * from the server. Every server call is an asynchronous OkHttp request whose callback runs off the
 * UI thread and hands UI work back through the shared handler. The open id stored in the
 * "wardrobe" preferences identifies the user in all requests.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.WardrobeTypeAdapter;
import com.belrenex.wardrobe.utils.SDFileHelper;
import com.belrenex.wardrobe.view.SpaceItemDecoration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WardrobeImageShowActivity extends Activity implements View.OnClickListener {

    private TextView nameText;
    private TextView descText;
    private ImageView backButton;
    private ImageView wardrobeImage;
    private ImageView starButton;
    private ImageView moveButton;
    /**
     * Parsed in onCreate from the "wardrobeItem" intent extra; its "id" field keys both the like
     * update and the move request.
     */
    private JSONObject wardrobeItem = null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * OkHttp callbacks or the download thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * These three arrays are read in parallel by index, and the loop in initTypeList is bounded by
     * typeNames, so only that many icons and ids are read.
     */
    private final String[] typeNames = {"外套","裤子","裙子","配饰","帽子","鞋","包包"};
    private final int[] typeIcons = {R.drawable.coat,R.drawable.trousers,R.drawable.skirt,R.drawable.ornament,R.drawable.hat,R.drawable.shoes,R.drawable.bag,R.drawable.graph};
    private final int[] typeIds = {1,2,3,4,5,6,7,8};
    /**
     * Backs the move dialog's grid: built-in categories first, then custom wardrobes appended when
     * the server answers.
     */
    private List<Map<String,Object>> itemList = new ArrayList<>();
    WardrobeTypeAdapter itemAdapter;


    /**
     * Rebuilds the list from scratch, so reopening the dialog does not pile up entries from
     * earlier openings. It must run after itemAdapter is assigned, because it calls setTypes on
     * it. The "type" value stored here is an Integer, while custom entries store a String.
     */
    public List<Map<String,Object>> initTypeList() {
        itemList = new ArrayList<>();
        for(int i=0;i<typeNames.length;i++) {
            Map<String,Object> itemMap = new HashMap<>();
            itemMap.put("icon", typeIcons[i]);
            itemMap.put("title", typeNames[i]);
            itemMap.put("type", typeIds[i]);
            itemList.add(itemMap);
        }
        // The adapter was built with the previous list object, so the new list must be handed to
        // it explicitly.
        itemAdapter.setTypes(itemList);
        return itemList;
    }

    //显示
    public void showMoveDialog(Context context, float height, float width) {
        //获取屏幕宽和高
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        //填充布局
        View dialogView = View.inflate(context, R.layout.choose_new_wardrobe_dialog_layout, null);
        final Dialog dialog = new Dialog(context, R.style.dialogNoBg);//声明Dialog
        //窗口背景透明
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(dialogView);
        // Back dismisses the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView closeButton = dialogView.findViewById(R.id.moveDialogClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        RecyclerView typeRv = dialogView.findViewById(R.id.moveYwTypeList);
        // Four categories per row.
        typeRv.setLayoutManager(new GridLayoutManager(this, 4));
        typeRv.setItemAnimator(new DefaultItemAnimator());
        typeRv.addItemDecoration(new SpaceItemDecoration(10));
        // The adapter must exist before initTypeList and loadCustomWardrobes run at the end of
        // this method, since both call setTypes on it.
        itemAdapter = new WardrobeTypeAdapter(this, itemList);
        typeRv.setAdapter(itemAdapter);
        itemAdapter.setOnItemClickListener(new WardrobeTypeAdapter.OnTypeClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // toString turns both the Integer ids of built-in types and the String ids of
                // custom wardrobes into the same form for the request.
                String selectTypeId = itemList.get(position).get("type").toString();
                try {
                    // Only a missing or non-integer "id" in wardrobeItem is caught here. The
                    // dialog is closed right after the request is queued, without waiting for its
                    // result.
                    moveItem(selectTypeId, (wardrobeItem.getInt("id")+""));
                } catch (JSONException e) {
                    Toast.makeText(WardrobeImageShowActivity.this, "迁移失败！", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The fractions are truncated to whole pixels by the int cast.
        lp.width = (int)(screenWidth * width);
        lp.height = (int)(screenHeight * height);
        dialogWindow.setAttributes(lp);
        // The built-in entries are placed first, and the asynchronous custom-wardrobe load appends
        // to them later on the UI thread.
        initTypeList();
        loadCustomWardrobes();
    }

    /**
     * Posts a form asking the server to move good goodId into category typeId for the current
     * user. On status 0 it finishes this activity so the caller sees the item leave. Any other
     * status shows the server's "info" text. A transport failure, or any exception while reading
     * or parsing the reply, shows a generic failure toast.
     */
    public void moveItem(String typeId, String goodId) {
        String userOpenId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");
        FormBody requestBody = new FormBody.Builder()
                .add("goodId",goodId)
                .add("typeBId",typeId)
                .add("userId",userOpenId)
                .build();
        // 补充请求头，提交请求
        OkHttpClient okHttpClient = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url("http://wardrobe-server.example:65505/fliao_web/wardrobe/moveGoodFromTypeAToB")
                .post(requestBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build();
        // newBuilder derives a client that shares the application client's connection pool and
        // dispatcher but allows a 15-second read timeout for this call only.
        Call call = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WardrobeImageShowActivity.this, "迁移失败！", Toast.LENGTH_LONG).show();
                    }
                });

            }
            @Override
            public void onResponse(Call call, Response response) {
                try{
                    String result = response.body().string();
                    // The body was already read into a string, so the response is closed before
                    // parsing.
                    response.close();
                    final JSONObject resultJson = new JSONObject(result);
                    // "info" is read before checking status, so a reply without it lands in the
                    // catch block even when status is 0.
                    final String info = resultJson.getString("info");
                    if(resultJson.getInt("status") == 0){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WardrobeImageShowActivity.this, "迁移成功！", Toast.LENGTH_LONG).show();
                                // finish must run on the UI thread, so it goes inside the posted
                                // runnable.
                                finish();
                            }
                        });
                    }else{

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WardrobeImageShowActivity.this, info, Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }catch(Exception e){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WardrobeImageShowActivity.this, "迁移失败！", Toast.LENGTH_LONG).show();
                        }
                    });

                }
            }
        });
    }

    /**
     * isLiked is the new state requested, sent as like=1 or like=0 in the query string. Only a
     * reply body of exactly "1" changes the UI. The star then flips according to its current tag
     * rather than isLiked. A failed request is only logged, so the star stays as it was.
     */
    public void updateLike(final boolean isLiked) throws JSONException {
        String userOpenId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");
        // getInt may throw JSONException when "id" is missing, so no request is sent in that case.
        String url = "http://wardrobe-server.example:65505/fliao_web/wardrobe/wardrobeLikeUpdate" + "?userId="+userOpenId+"&id="+wardrobeItem.getInt("id")+"&like="+(isLiked?1:0);
        // 提交请求
        OkHttpClient okHttpClient = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("fliao",e.getLocalizedMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                response.close();
                Log.i("fliao", "onResponse star "+result);
                // Any body other than "1", including a JSON error object, is logged and otherwise
                // ignored.
                if(result.equals("1")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tag mirrors the icon: "star" means not liked and "star_select"
                            // means liked. Worked example: with the tag "star", onClick passes
                            // true, and a "1" reply switches the tag and icon to star_select.
                            if("star".equals(starButton.getTag().toString())) {
                                starButton.setTag("star_select");
                                starButton.setImageResource(R.drawable.star_select);
                                Toast.makeText(WardrobeImageShowActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                            }else {
                                starButton.setTag("star");
                                starButton.setImageResource(R.drawable.star);
                                Toast.makeText(WardrobeImageShowActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the user's custom wardrobes and appends each one to itemList with a generic clothes
     * icon. A non-zero status is silently ignored, so the dialog then shows only the built-in
     * types. Transport failures and unparseable replies show a connection-failure toast.
     */
    public void loadCustomWardrobes() {
        Log.i("fliao","select yw initCustomizeData...");
        String userOpenId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");
        String url = "http://wardrobe-server.example:65505/fliao_web/wardrobeCustomize/getCustomWardrobeList" + "?userId=" + userOpenId;
        // 提交请求
        OkHttpClient okHttpClient = ((MainApplication)getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newBuilder().readTimeout(15000L, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("fliao",e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WardrobeImageShowActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("fliao", "onResponse");
                // The body is read outside the try, so an IOException here propagates out of
                // onResponse instead of showing a toast.
                String result = response.body().string();
                response.close();
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.getInt("status")==0) {//status "0"表示成功
                        final JSONArray dataArray = json.getJSONArray("data");
                        // The append happens inside the posted runnable, so itemList is only ever
                        // changed on the UI thread, the same thread that reads it in onItemClick.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for(int i=0;i<dataArray.length();i++) {
                                        JSONObject wardrobeItem = dataArray.getJSONObject(i);
                                        Map<String,Object> itemMap = new HashMap<>();
                                        itemMap.put("icon", R.drawable.clothes);
                                        itemMap.put("title", wardrobeItem.getString("wardrobeName"));
                                        // Stored as a String, unlike the Integer ids of the
                                        // built-in entries.
                                        itemMap.put("type", wardrobeItem.getString("wardrobeTypeId"));
                                        itemList.add(itemMap);
                                    }
                                    itemAdapter.setTypes(itemList);
                                } catch (Exception e) {
                                    // A malformed entry stops the loop, and entries after it are
                                    // never added; setTypes is skipped as well.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e("fliao", e.getLocalizedMessage());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(WardrobeImageShowActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.imageshowBackBtn:
                finish();
                break;
            case R.id.wardrobeImageShow:
                // Toggles the description panel between shown and gone on each tap of the image.
                final int visible = descText.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE;
                descText.setVisibility(visible);
                break;
            case R.id.starImageView:
                // The tag set in onCreate records the current like state. "star" means not yet
                // liked, so this asks the server to like the item; any other tag asks to unlike
                // it.
                String tag = starButton.getTag().toString();
                try {
                    this.updateLike("star".equals(tag));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.moveImageView:
                // Height is half the screen and width is 95 percent.
                showMoveDialog(WardrobeImageShowActivity.this, 0.5f, 0.95f);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wardrobe_image_show);

        nameText = findViewById(R.id.imageShowName);
        descText = findViewById(R.id.imageShowDesc);
        backButton = findViewById(R.id.imageshowBackBtn);
        backButton.setOnClickListener(this);
        wardrobeImage = findViewById(R.id.wardrobeImageShow);
        wardrobeImage.setOnClickListener(this);
        starButton = findViewById(R.id.starImageView);
        starButton.setOnClickListener(this);
        moveButton = findViewById(R.id.moveImageView);
        moveButton.setOnClickListener(this);
        try {
            // If the extra is missing or not valid JSON, wardrobeItem stays null and the labels
            // and image are left empty.
            String item = getIntent().getStringExtra("wardrobeItem");
            wardrobeItem = new JSONObject(item);
            int like = wardrobeItem.getInt("like");
            // Only a like value of exactly 1 counts as liked; the tag set on the next line is what
            // later clicks read.
            starButton.setImageResource(like==1?R.drawable.star_select:R.drawable.star);
            starButton.setTag(like==1?"star_select":"star");
            nameText.setText(wardrobeItem.getString("name"));
            // Any missing field throws JSONException before the text is set, which also skips the
            // image load below.
            String text = "名称："+wardrobeItem.getString("name")+"\n描述："+wardrobeItem.getString("description")+
                    "\n购买时间："+wardrobeItem.getString("buyTime")+"\n价格：￥"+wardrobeItem.getString("price")+
                    "\n颜色："+wardrobeItem.getString("color");
            descText.setText(text);
            // Glide loads the image asynchronously from the "image" field into the view; the 1.0
            // thumbnail multiplier requests a thumbnail at full size.
            Glide.with(this).load(wardrobeItem.getString("image")).thumbnail(1.0f).into(wardrobeImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returning true consumes the long press, so the ordinary click that toggles the
        // description does not also fire.
        wardrobeImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WardrobeImageShowActivity.this);
                builder.setTitle("提示");
                builder.setMessage("下载图片到本地");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving runs on a new background thread, and the success toast is posted
                        // back through the handler. Only JSONException is caught, so a failure
                        // leaves no message to the user.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SDFileHelper fileHelper = new SDFileHelper(WardrobeImageShowActivity.this);
                                try {
                                    fileHelper.saveImageToGallery(wardrobeItem.getString("image"));
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(WardrobeImageShowActivity.this, "图片下载成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // The cancel button has no action; choosing it simply closes the prompt.
                builder.create().show();
                return true;
            }
        });
    }

}
