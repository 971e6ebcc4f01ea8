/*
 * Lets the user create or edit one outfit entry: a main photo, a description and up to seven slot
 * images, which are posted as a multipart form to a remote service. onCreate parses the optional
 * "item" JSON before initViews runs, because the slot list, the delete button and the prefilled
 * fields all read it. The main photo comes from the camera (request 1, optionally cropped through
 * request 2) or the gallery (request 3). Slot images come from SelectYwActivity (request 4).
 * photoFile and imageUri hold whichever source was used last, and the save handler reads them to
 * choose the file to upload. Network callbacks run off the UI thread and post their UI work
 * through handler.
 */
package com.belrenex.wardrobe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.SmallImageAdapter;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.belrenex.wardrobe.utils.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWearAddActivity extends AppCompatActivity {
    /**
     * The entry being edited, or null when creating a new one; null means the id sent on save is
     * -1 and the delete button stays hidden.
     */
    JSONObject item = null;
    /**
     * File the camera was told to write to; cleared when the camera is cancelled or a gallery
     * image is picked, so save then falls back to imageUri.
     */
    private File photoFile;
    private ImageView imageView;
    private RecyclerView smallImageList;
    private EditText descriptionEdit;
    private TextView saveView;
    private Button deleteButton;
    //获取从SharedPreferences存储的首选项
    private SharedPreferences prefs;
    /**
     * Points at the camera output file or at the gallery pick; decodeBitmap and getFilePath both
     * read it.
     */
    private Uri imageUri;
    private SmallImageAdapter adapter;
    /**
     * Created while the activity is built on the main thread, so it binds to the main looper and
     * is how the OkHttp callbacks reach the UI.
     */
    private Handler handler = new Handler();
    /**
     * 获取图片的绝对路径
     *
     * @param context
     * @param uri
     * @return
     */
    public static String getFilePath(Context context, Uri uri) {
        // A null or "file" scheme returns the URI path as is. A "content" URI asks the resolver
        // for the DATA column and, if that gives nothing, uses AppUtils.copyToCache. Any other
        // scheme returns null.
        if (uri == null) {
            return null;
        }
        String path = null;
        String scheme = uri.getScheme();
        if ((scheme == null) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        }
        else if (ContentResolver.SCHEME_CONTENT.equals(scheme))
        {
            // Only the first row of the cursor is read; a missing column gives index -1 and leaves
            // path null for the fallback.
            String[] proj = { MediaStore.Images.ImageColumns.DATA };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(uri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
            // Reached when the provider has no DATA column or returns no row, so the upload can
            // still get a readable file.
            if (path == null) {
                path = AppUtils.copyToCache(context, uri);
            }
        }
        return path;
    }


    // 穿搭日期，由调用方传入
    private String cdtime = "";

    /**
     * One placeholder drawable per slot, in slot order; its length fixes the slot count at seven,
     * which submitItem relies on for image1 to image7.
     */
    private final int[] defaultImageIds = new int[]{R.drawable.hat, R.drawable.ornament, R.drawable.coat, R.drawable.trousers, R.drawable.skirt, R.drawable.bag, R.drawable.shoes};

    /**
     * One map per slot with keys imageNo (1-based), defaultImage, selectImage (URL or "") and ywId
     * (id or -1); it is shared by the adapter, the click handler, onActivityResult and submitItem.
     */
    List<Map<String, Object>> selectedItems = new ArrayList<>();

    RequestOptions requestOptions;

    /**
     * 判断SD卡是否已挂载
     */
    public static boolean isSdCardMounted() {
            // takePhoto sets EXTRA_OUTPUT and photoFile only when this is true.
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void showPhotoPicker() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Landscape screens have less height, so the dialog takes a larger share of it: 0.6 of the
        // height instead of 0.4.
        if (width > height) {
            showPhotoDialog(this, 0.6f);
        }else {
            showPhotoDialog(this, 0.4f);
        }
    }

    /**
     * 从相册中选择图片
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Handled as case 3 in onActivityResult, where the result code is not checked and a null
        // data intent keeps the previous imageUri.
        startActivityForResult(intent, 3);
    }

    /**
     * Reads the stream through the content resolver, so it works for file and content URIs alike;
     * openInputStream throws FileNotFoundException, and decodeStream returns null for undecodable
     * data.
     */
    public Bitmap decodeBitmap(Uri uri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // A sample size of 2 halves each side. A 4000x3000 photo decodes to 2000x1500, and with
        // RGB_565 at 2 bytes per pixel that needs about 6 MB.
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        ContentResolver resolver = getContentResolver();
        InputStream inputStream = resolver.openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // The stream is closed after decoding; a close failure is only logged and the decoded
        // bitmap is still returned.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void initViews() {
        // 初始化Glide 请求配置
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder);

        // Must be set before takePhoto or onActivityResult run, since both read the photo_save and
        // photo_crop flags from it.
        prefs = getSharedPreferences("wardrobe", MODE_PRIVATE);

        // Builds the slot list from item, so item must already be parsed by onCreate.
        initRecyclerView();

        // 返回事件处理
        View cdAddBackBtn = findViewById(R.id.cdAddBackBtn);
        cdAddBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyWearAddActivity.this.finish();
            }
        });

        imageView = findViewById(R.id.cdImage);
        // Camera and storage permissions are asked for with request code 1025. When the helper
        // reports them as granted the picker opens at once; a later grant reopens it through
        // onRequestPermissionsResult.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查并请求权限
                if (PermissionHelper.checkAndRequestPermissions(MyWearAddActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1025)) {
                    showPhotoPicker();
                }
            }
        });

        this.descriptionEdit = findViewById(R.id.cdDesc);

        saveView = findViewById(R.id.cdAddSaveBtn);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                File saveFile = null;
                String filePath = null;

                // A camera file is uploaded directly unless its path contains "wardrobe_pic".
                // Otherwise imageUri, if any, is resolved to a path through getFilePath, and a
                // null path leaves saveFile null.
                if (photoFile != null && !photoFile.getAbsolutePath().contains("wardrobe_pic")) {
                    saveFile = photoFile;
                }else {
                    if (imageUri != null) {
                        filePath = getFilePath(MyWearAddActivity.this, imageUri);
                        if (filePath != null) saveFile = new File(filePath);
                    }
                }
                String description = descriptionEdit.getText().toString();
                // An empty description is replaced with a fixed placeholder text, so the form
                // never sends an empty value.
                if ("".equals(description)) {
                    description = "未添加描述";
                }
                // A new entry needs a main image, but an edit may be saved without a new file,
                // which submitItem sends to the update endpoint.
                if (item == null) {
                    if (saveFile == null) {
                        Toast.makeText(MyWearAddActivity.this, "请添加整体穿搭图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                try {
                    // The request is only queued here; the dialog below is shown immediately, and
                    // the activity finishes from the response callback.
                    submitItem(saveFile, description, item == null ? -1 : item.getInt("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // 构建对话框并显示
                DialogHelper.showMessageDialog(MyWearAddActivity.this,
                        Html.fromHtml("正在提交，请稍后..."), 0.1f);
            }
        });

        deleteButton =  findViewById(R.id.deleteCdBtn);
        // Hidden by default and shown further down only when an existing item was passed in, since
        // delete needs its id.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (item != null) {
                    try {
                        long cdId = item.getLong("id");
                        deleteItem(cdId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Prefills the view from the item's image URL and description; a missing key stops at the
        // first failing getString and is only logged.
        if (item != null) {
            deleteButton.setVisibility(View.VISIBLE);
            try {
                Glide.with(this).load(item.getString("image")).into(imageView);
                descriptionEdit.setText(item.getString("description"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteItem(long id){
        // The user id is the "openId" preference, or an empty string if it was never stored.
        String userId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");

        // The user id and the entry id travel as query parameters of a GET request.
        String url = "http://wardrobe-server.example:65505/fliao_web/wardrobe/wardrobeCdDelete?userId=" + userId + "&id=" + id;
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // newBuilder derives a client from the application's shared client with a 15-second read
        // timeout, leaving the shared one unchanged.
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // 回调不在UI线程执行，通过handler切回主线程
                        Log.i("fliao", String.valueOf(e.getLocalizedMessage()));
                        // Toasts must run on the main thread, hence the post.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyWearAddActivity.this, "连接服务器失败！", Toast.LENGTH_LONG).show();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("fliao", "onResponse");
                        // The body is read fully as a string before the response is closed;
                        // string() can only be called once.
                        String result = response.body().string();
                        response.close();
                        Log.i("fliao", result);
                        // Only a body of exactly "1" is acted on: a toast, then the screen closes.
                        if (result.equals("1")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyWearAddActivity.this, "删除成功！", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });

                        }
                    }

                });
    }

    public void takePhoto(Activity activity){

        int currentapiVersion = Build.VERSION.SDK_INT;

        //生成调用照相机的intent
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //判断存储卡是否可以用，可用进行存储
        if (isSdCardMounted())
        {
            //用时间戳作为图片的名称
            String photoFileName="wardrobe_"+new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());

            // The photo_save preference chooses between the public camera folder and a private
            // "wardrobe" folder; names use seconds, so two shots in the same second share a name.
            if (prefs.getBoolean("photo_save", false)) { // 拍照后保存到系统相册
                photoFile = new File(Environment.getExternalStorageDirectory() + File.separator
                        + Environment.DIRECTORY_DCIM + File.separator + "Camera", photoFileName + ".jpg");
            }else {  // 不保存到系统相册
                photoFile = new File(Environment.getExternalStorageDirectory() + File.separator + "wardrobe", photoFileName + ".jpg");
            }
            // The camera app cannot create folders for us, so a missing parent directory is
            // created before its URI is handed over.
            if(!photoFile.getParentFile().exists()) {
                photoFile.getParentFile().mkdirs();
            }
            // Before Android 7.0 a plain file URI can be passed to another app; from 7.0 on a
            // FileProvider content URI is needed, and its authority must match the provider
            // declared in the manifest.
            if(currentapiVersion < Build.VERSION_CODES.N)
            {
                //从文件中创建uri
                imageUri = Uri.fromFile(photoFile);
            }
            else
            {
                //兼容android7.0 使用共享文件的形式
                imageUri = FileProvider.getUriForFile(activity,"com.belrenex.wardrobe.fileprovider",photoFile);
                // Lets the camera app access the content URI it is given.
                openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            }


            //指定拍照输出路径
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        }
        // Launched even when no storage is mounted; the camera then has no output path, and case 1
        // still decodes whatever imageUri holds.
        startActivityForResult(openCameraIntent, 1);

    }

    /**
     * Builds the take photo / gallery / cancel dialog. Each button dismisses it after starting its
     * action, and its size is set from the screen metrics.
     */
    public void showPhotoDialog (Context context, float heightRatio) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        final View view = View.inflate(context, R.layout.photo_dialog_layout, null);
        Button takePhotoButton = view.findViewById(R.id.photo_p);
        Button pickPhotoButton = view.findViewById(R.id.photo_a);
        Button cancel = view.findViewById(R.id.photo_c);

        // 生成对话框
        final Dialog dialog = new Dialog(context, R.style.dialogNoBg);

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // 生成对话框结束，对话框必须调用 dialog.show才能显示的出来

        // 显示对话框
        dialog.show();

        takePhotoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePhoto(MyWearAddActivity.this);
                dialog.dismiss();

            }

        });

        pickPhotoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //从相册中选择
                pickImageFromGallery();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }

        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is 4/5 of the screen and the height is the given share; on a 1080x1920
        // portrait screen with 0.4 that is 864 by 768 pixels.
        params.width = width * 4 / 5;
        params.height = (int)(height * heightRatio);
        dialog.getWindow().setAttributes(params);

    }

    /**
     * Posts a multipart form. It goes to the update endpoint by default and to the insert endpoint
     * whenever a file is attached, and the id is -1 for a new entry. The call needs selectedItems
     * to hold at least seven entries, because image1 to image7 are read by index.
     */
    public void submitItem(File saveFile, String description, int itemId){
        // 检验是否已有对应数据
        if (item == null && saveFile == null)
            return;

        // 提交新建对象或更新
        String userId = getSharedPreferences("wardrobe", MODE_PRIVATE).getString("openId", "");
        OkHttpClient okHttpClient = ((MainApplication) getApplication()).getOkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String url = "http://wardrobe-server.example:65505/fliao_web/wardrobe/wardrobeCdUpdate";

        // The file part is named "file" and sent with its own file name; choosing it also switches
        // the URL to insert.
        if (saveFile != null) {
            url = "http://wardrobe-server.example:65505/fliao_web/wardrobe/wardrobeCdInsert";
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), saveFile);
            builder.addFormDataPart("file", saveFile.getName(), fileBody);
        }
        // The form sends both cdtime, passed in by the caller, and the current local time.
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(now);

        List<String> imagePath = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        // ywId may be stored as a String (from initImageList) or an Integer (from a pick or a
        // delete); toString and parseLong handle both, and -1 marks an empty slot.
        for (Map<String, Object> map : selectedItems) {
            imagePath.add(map.get("selectImage").toString());
            long ywId = Long.parseLong(map.get("ywId").toString());
            if (ywId != -1) {
                sb.append(ywId + ",");
            }
        }
        // Slots with ids 12, -1 and 34 give sb "12,34,", and cutting at the last comma sends
        // "12,34". With no ids the empty string is sent.
        builder.addFormDataPart("userId",userId)
                .addFormDataPart("cdtime", cdtime)
                .addFormDataPart("time", time)
                .addFormDataPart("description", description)
                .addFormDataPart("id", itemId + "")
                .addFormDataPart("image1", imagePath.get(0))
                .addFormDataPart("image2", imagePath.get(1))
                .addFormDataPart("image3", imagePath.get(2))
                .addFormDataPart("image4", imagePath.get(3))
                .addFormDataPart("image5", imagePath.get(4))
                .addFormDataPart("image6", imagePath.get(5))
                .addFormDataPart("image7", imagePath.get(6))
                .addFormDataPart("ywId", sb.length() > 0 ? sb.substring(0,sb.lastIndexOf(",")) : sb.toString() );
        RequestBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
                .enqueue(new okhttp3.Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // 回调不在UI线程执行，通过handler切回主线程
                        Log.i("fliao", String.valueOf(e.getLocalizedMessage()));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyWearAddActivity.this, "连接服务器失败,请稍后重试!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String result = response.body().string();
                        response.close();

                        Log.i("fliao", result);

                        // Any body other than "1" is shown as a failure and the screen still
                        // closes; success returns result code 2 to the caller.
                        if (!result.equals("1")) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyWearAddActivity.this, "保存失败,请稍后重试!", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                            return;
                        }
                        // setResult and finish run directly on the OkHttp thread; only the failure
                        // paths go through handler.
                        setResult(2);
                        finish();

                    }

                });
    }

    public void initRecyclerView() {
        smallImageList = findViewById(R.id.smallImageListView);
        // initImageList fills selectedItems, and the adapter is given that same list, so later map
        // edits show up after setItems.
        adapter = new SmallImageAdapter(this, initImageList());
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        smallImageList.setLayoutManager(layoutManager);
        // 设置Item增加、移除动画
        smallImageList.setItemAnimator(new DefaultItemAnimator());
        // 设置适配器
        smallImageList.setAdapter(adapter);

        adapter.setOnItemClickListener(new SmallImageAdapter.OnSmallImageClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // position is used directly as an index into selectedItems, so the adapter's order
                // must match the slot order.
                final Map<String, Object> selected = selectedItems.get(position);
                final int imageType = (int)selectedItems.get(position).get("imageNo");
                // A slot counts as filled when its image text contains "http"; filled slots offer
                // delete or replace, and empty ones go straight to selection.
                if (selected.get("selectImage").toString().contains("http")) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MyWearAddActivity.this);//创建窗口对象
                    dialogBuilder.setTitle("提示");//窗口的标题设置
                    dialogBuilder.setMessage("请选择操作？");//窗口提示对话内容
                    dialogBuilder.setPositiveButton("删除当前图片", //添加按钮，第一个参数：按钮的上面的文字，第二个参数：接口
                            new DialogInterface.OnClickListener() {//通过匿名内部类，实现接口
                        @Override
                        public void onClick(DialogInterface dialog, int which) {//重写按钮点击事件
                            // Clearing the slot sets an empty image and ywId -1, so submitItem
                            // skips it in the ywId list and sends "" for that image.
                            selected.put("selectImage", "");
                            selected.put("ywId", -1);
                            adapter.setItems(selectedItems);
                        }
                    });
                    dialogBuilder.setNegativeButton("重新选择图片", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // imageType carries the 1-based slot number and is expected back in
                            // the result, so case 4 knows which slot to fill.
                            Intent modifyIntent = new Intent();
                            modifyIntent.putExtra("imageType",imageType);
                            modifyIntent.setClass(MyWearAddActivity.this, SelectYwActivity.class);
                            startActivityForResult(modifyIntent,4);
                        }
                    });
                    dialogBuilder.show();//显示窗口
                }else {
                    Intent modifyIntent = new Intent();
                    modifyIntent.putExtra("imageType",imageType);
                    modifyIntent.setClass(MyWearAddActivity.this, SelectYwActivity.class);
                    startActivityForResult(modifyIntent,4);
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    public List<Map<String, Object>> initImageList() {
        try {
            // submitItem writes ywId as the ids of the filled slots in slot order: read them back the same way
            String[] ywIds = item != null ? item.optString("ywId").split(",") : new String[0];
            // filled is the index of the next unused id in ywIds; it only advances on a slot that
            // has an http image.
            int filled = 0;
            for (int i = 0;i < defaultImageIds.length;i++) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.put("imageNo", i + 1);
                tempMap.put("defaultImage", defaultImageIds[i]);
                // An existing item must have keys image1 to image7. A missing key throws, ends the
                // loop early and leaves fewer than seven slots.
                tempMap.put("selectImage", item != null ? item.getString("image"+(i+1)) : "");
                // An empty ywId string splits to one empty element, so the isEmpty check keeps
                // such slots at -1. For example, image1 and image3 as URLs, image2 empty and ywId
                // "12,34" give slot 1 id "12", slot 2 -1 and slot 3 "34".
                boolean hasYw = tempMap.get("selectImage").toString().contains("http") && filled < ywIds.length && !ywIds[filled].isEmpty();
                tempMap.put("ywId", hasYw ? ywIds[filled++] : -1);
                selectedItems.add(tempMap);
            }

        }catch (Exception e) {
            // Slots added before the failure stay in selectedItems, and that partial list is
            // returned.
            e.printStackTrace();
        }
        return this.selectedItems;
    }

    /**
     * Returns the image text of every slot, empty ones included; case 4 uses it to reject
     * duplicates.
     */
    public List<String> getSelectedImageUrls() {
        List<String> imagePath = new ArrayList<>();
        for (Map<String, Object> map : selectedItems) {
            imagePath.add(map.get("selectImage").toString());
        }
        return imagePath;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Request codes: 1 is the camera, 2 is the crop, 3 is the gallery, and 4 is slot selection
        // from SelectYwActivity.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (prefs.getBoolean("photo_crop", false)) {
                        // With photo_crop on, the crop activity reads and overwrites the same
                        // imageUri, and the preview is then set in case 2 rather than here.
                        Intent intent = new Intent("com.android.camera.action.CROP");

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        //设置裁剪图片的uri,和输出文件格式同样的uri
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("scale", true);

                        //输出路径为拍照所生成的uri
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(intent, 2);
                    } else {
                        try {
                            //通过uri获得bitmap
                            Bitmap bitmap = decodeBitmap(imageUri);

                            imageView.setImageBitmap(bitmap);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                    // Asks the media scanner to index the new file so it shows up in gallery apps;
                    // this runs whether or not cropping started.
                    if (photoFile != null) {
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(photoFile);
                        intent.setData(uri);
                        sendBroadcast(intent);
                    }
                } else {
                    // A cancelled shot clears photoFile so save no longer picks that file.
                    photoFile = null;
                }
                break;
            case 2:

                // Crop failures are swallowed, and the preview keeps its previous image.
                if (resultCode == RESULT_OK) {
                    try {
                        //通过uri获得bitmap
                        Bitmap bitmap = decodeBitmap(imageUri);

                        imageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }

                break;

            case 3:
                try {
                    if (data != null) {
                        imageUri = data.getData();
                        // Picking from the gallery clears photoFile, so the save handler resolves
                        // imageUri instead.
                        if (imageUri != null) photoFile = null;
                    }

                    if (imageUri != null) {
                        //通过uri获得bitmap
                        Bitmap bitmap = decodeBitmap(imageUri);

                        imageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    try {
                        // The result must carry "selectYw" as a JSON string with "image" and "id",
                        // plus the slot number in "imageType", which defaults to 1.
                        String selectYw = data.getStringExtra("selectYw");
                        JSONObject selectObj = new JSONObject(selectYw);
                        int imageType = data.getIntExtra("imageType",1);
                        Log.i("fliao", "select yw is :" + selectYw + " #imageType is:" +imageType );
                        String imagePath = selectObj.getString("image");
                        // An image already in any slot is refused, and the method returns before
                        // any slot changes.
                        if (getSelectedImageUrls().contains(imagePath)) {
                            Toast.makeText(this, "该图片已经存在，请重新选择！",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        for (int i = 0;i < selectedItems.size();i++) {
                            Map<String, Object> map = selectedItems.get(i);
                            // Only the first slot whose imageNo equals imageType is changed; an
                            // unknown type changes nothing.
                            if ( (int)map.get("imageNo") == imageType) {
                                map.put("selectImage", selectObj.getString("image") );
                                map.put("ywId", selectObj.getInt("id"));
                                break;
                            }
                        }

                        // Passes the same list back so the adapter redraws with the new image.
                        adapter.setItems(selectedItems);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wear_add);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //获取传入的单品
        cdtime = getIntent().getStringExtra("cdtime");
        // An absent "item" extra means a new entry; unparsable JSON is logged and also leaves item
        // null.
        String itemstr = getIntent().getStringExtra("item");
        try {
            if (itemstr != null) {
                item = new JSONObject(itemstr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Runs after item is set, because view setup reads it.
        initViews();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // Only the camera/storage request from the image click reopens the picker;
                        // a denial does nothing.
                        if (requestCode == 1025) {
                            showPhotoPicker();
                        }
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                    }
                });
    }
}
