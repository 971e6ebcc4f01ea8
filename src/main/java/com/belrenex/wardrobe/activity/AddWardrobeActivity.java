/*
 * Lets the user add a wardrobe item, or edit one when an "item" JSON extra is passed, and uploads
 * it to the server. onCreate parses that extra into itemJson, then initViews wires the views and
 * fills them in for edit mode. Tapping the image checks camera and storage permissions and opens a
 * dialog. From there the user either takes a photo (request 1, optionally cropped as request 2) or
 * picks one from the gallery (request 3), and onActivityResult updates photoFile, photoUri and the
 * preview. Save reads the fields, fills defaults and calls uploadWardrobe. That method posts a
 * multipart form and finishes the activity once the server answers. photoFile and photoUri
 * together decide which image, if any, is sent.
 */
package com.belrenex.wardrobe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.DialogHelper;
import com.belrenex.wardrobe.utils.PermissionHelper;
import com.belrenex.wardrobe.view.CustomeButton;
import com.belrenex.wardrobe.view.CustomeEditText3;
import com.belrenex.wardrobe.view.CustomeEditText4;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddWardrobeActivity extends Activity {

    private ImageView wardrobeImageView;
    private ImageView backButton;
    private CustomeEditText4 buyTimeInput;
    private TextView saveButton;
    private CustomeEditText3 nameInput;
    private CustomeEditText3 descriptionInput;
    private CustomeEditText3 priceInput;
    private CustomeEditText3 colorInput;
    private TableLayout seasonTable;
    private SharedPreferences prefs;
    /**
     * Content or file Uri of the current image: the capture target set by takePhoto, or the
     * gallery result; crop and preview decode from it.
     */
    private Uri photoUri;
    /**
     * Camera output file set by takePhoto; it is cleared when the camera is cancelled or a gallery
     * image is chosen, so save falls back to photoUri.
     */
    private File photoFile;
    /**
     * Replaced in initViews by the "wardrobeType" extra and sent as the wardrobeTypeId form field.
     */
    private String wardrobeType = "-1";

    /**
     * Created with the activity on the UI thread, so OkHttp callbacks post their toasts and finish
     * calls through it.
     */
    private Handler handler = new Handler();

    /**
     * Non-null means edit mode; it is parsed in onCreate before initViews reads it to fill in the
     * fields.
     */
    JSONObject itemJson = null;

    /**
     * Turns an image Uri into a filesystem path: null for a null Uri, the Uri path for file or
     * schemeless Uris, and for content Uris the MediaStore DATA column, falling back to a cached
     * copy. Any other scheme returns null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the first row is read; a missing DATA column (index -1) leaves path null, and
            // the cursor is closed in every non-null case.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
            // When the provider exposes no usable DATA path, AppUtils.copyToCache supplies one so
            // save still has a File to upload.
            return path != null ? path : AppUtils.copyToCache(context, uri);
        }
        return null;
    }

    public static boolean isSdCardMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Picks the dialog height as a share of screen height: landscape uses 0.60, portrait 0.40. For
     * example, on a 1080x1920 portrait screen the dialog is 768 px high.
     */
    private void showPhotoDialog() {
        //读取屏幕宽、高
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        //根据屏幕方向设置弹出窗口的高度百分比
        float windowPercent = 0.40f;
        //横屏
        if(screenWidth > screenHeight){
            windowPercent = 0.60f;
        }
        //竖屏
        else{
            windowPercent = 0.40f;
        }
        createPhotoDialog(this, windowPercent);
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 3 is handled in onActivityResult, which takes the chosen Uri from the
        // returned data.
        startActivityForResult(intent, 3);
    }

    /**
     * Decodes a preview at half width and height in RGB_565 at 2 bytes per pixel. A 4000x3000
     * photo becomes 2000x1500, about 6,000,000 bytes. The try-with-resources closes the stream,
     * and an unopenable Uri throws IOException to the caller.
     */
    public Bitmap loadBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        try (InputStream in = AddWardrobeActivity.this.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Scans rows whose tag equals the given tag and returns the value of the first selected
     * CustomeButton. It returns "1" when no button is selected or no row matches, so season and
     * scene always have a value.
     */
    public String getSelectedValue(TableLayout tbl,String tag){
        int rowCnt = tbl.getChildCount();
        for(int i=0;i<rowCnt;i++){
            View v = tbl.getChildAt(i);
            if(v instanceof TableRow && tag.equals(v.getTag())){
                int cnt = ((TableRow) v).getChildCount();
                for(int j=0;j<cnt;j++){
                    if(((TableRow) v).getChildAt(j) instanceof CustomeButton){
                        CustomeButton btn = (CustomeButton) ((TableRow) v).getChildAt(j);
                        if(btn.isSelected())
                            return btn.getButtonValue();
                    }
                }
            }
        }
        return "1";
    }

    /**
     * Must run after setContentView, since it looks up views, and after itemJson is set, since it
     * fills the fields from it.
     */
    public void initViews(){
        prefs = getSharedPreferences("wardrobe",MODE_PRIVATE);
        wardrobeType = getIntent().getStringExtra("wardrobeType");
        seasonTable = findViewById(R.id.season_table);
        wardrobeImageView = findViewById(R.id.wardrobeImage);
        wardrobeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1025 is matched in onRequestPermissionsResult, which opens the same
                // dialog once the user grants the permissions.
                if (PermissionHelper.checkAndRequestPermissions(AddWardrobeActivity.this,
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        1025)) {
                    showPhotoDialog();
                }
            }
        });
        backButton = findViewById(R.id.addBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddWardrobeActivity.this.finish();
            }
        });
        nameInput = findViewById(R.id.wardrobeName);
        descriptionInput = findViewById(R.id.wardrobeDescription);
        priceInput = findViewById(R.id.wardrobePrice);
        colorInput = findViewById(R.id.wardrobeColor);
        buyTimeInput = findViewById(R.id.wardrobeBuyTime);
        // In edit mode the first missing key throws JSONException and stops filling at that point,
        // so later fields keep their layout defaults.
        if(itemJson != null){
            try {
                Glide.with(this).load(itemJson.getString("image")).into(wardrobeImageView);
                nameInput.setText(itemJson.getString("name"));
                descriptionInput.setText(itemJson.getString("description"));
                priceInput.setText(itemJson.getString("price"));
                buyTimeInput.setText(itemJson.getString("buyTime"));
                colorInput.setText(itemJson.getString("color"));
                // Season and scene share seasonTable; the row tags "season" and "scene" tell them
                // apart.
                setSelectedValue(seasonTable,"season", itemJson.getString("season"));
                setSelectedValue(seasonTable,"scene", itemJson.getString("scene"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        saveButton = findViewById(R.id.addSaveBtn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File imageFile = null;
                // A camera file whose path lacks "wardrobe_pic" is sent as is. Otherwise photoUri
                // is resolved through getPathFromUri; a null path leaves imageFile null, which in
                // edit mode leads to the update endpoint.
                if(photoFile !=null && !photoFile.getAbsolutePath().contains("wardrobe_pic")){
                    imageFile = photoFile;
                }else if(photoUri !=null){
                    String path = getPathFromUri(AddWardrobeActivity.this,photoUri);
                    if(path != null) imageFile = new File(path);
                }
                String name = nameInput.getText();
                String description = descriptionInput.getText();
                String price = priceInput.getText();
                String color = colorInput.getText();
                String buyTime = buyTimeInput.getText();
                // Empty fields get placeholder text, price "0" and today's date, so a bare item
                // can still be saved.
                if("".equals(name)){
                    name = "未命名";
                }
                if("".equals(description)){
                    description = "未添加描述";
                }
                if("".equals(color)){
                    color = "未添加颜色";
                }
                if("".equals(price)){
                    price = "0";
                }
                if("".equals(buyTime)){
                    Date date = new Date();
                    // Formats today as yyyy-MM-dd, the same pattern a typed purchase date is sent
                    // in.
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
                    buyTime = formatter.format(date);
                }
                // Reads the selected season and scene, or "1" for a row with no selection.
                String season = getSelectedValue(seasonTable,"season");
                String scene = getSelectedValue(seasonTable,"scene");
                // In add mode (itemJson null) a missing image shows the toast and nothing is sent.
                if((itemJson == null && imageFile == null) || "".equals(name) || "".equals(description) || "".equals(price) || "".equals(buyTime)){
                    Toast.makeText(AddWardrobeActivity.this,"请添加图片",Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // The id is -1 for a new item and the stored "id" when editing. A missing
                        // "id" throws, skipping uploadWardrobe, while the message dialog below
                        // still opens.
                        final int wardId = (itemJson == null)?-1:itemJson.getInt("id");
                        uploadWardrobe(imageFile,name,buyTime,description,price,season,scene,color,wardId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The dialog opens after the request is queued; the activity finishes when the
                    // callback runs.
                    DialogHelper.showMessageDialog(AddWardrobeActivity.this,
                            Html.fromHtml("正在提交，请稍后..."), 0.1f);
                }
            }
        });
    }

    /**
     * Starts the camera. When external storage is mounted, it sets photoFile to wardrobe_ plus a
     * 14-digit timestamp plus .jpg. The file goes under DCIM/Camera if the "photo_save" preference
     * is true, otherwise under a "wardrobe" folder. Without mounted storage no output Uri is
     * attached, and photoFile and photoUri keep their earlier values.
     */
    public void takePhoto(Activity activity) {
        String dir;
        int sdk = Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (isSdCardMounted()){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            long millis = System.currentTimeMillis();
            String fileName = "wardrobe_" + formatter.format(millis);
            boolean save = prefs.getBoolean("photo_save", false);
            if(save){
                dir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM
                        + File.separator + "Camera";
                photoFile = new File(dir, fileName + ".jpg");
            }else{
                dir = Environment.getExternalStorageDirectory() + File.separator + "wardrobe";
                photoFile = new File(dir, fileName + ".jpg");
            }
            // Creates the folder first so the camera app has somewhere to write the file.
            if (!photoFile.getParentFile().exists()) {
                photoFile.getParentFile().mkdirs();
            }
            //sdk >= 24 时需通过FileProvider生成Uri
            if (sdk < Build.VERSION_CODES.N) {
                photoUri = Uri.fromFile(photoFile);
            } else {
                photoUri = FileProvider.getUriForFile(activity, "com.belrenex.wardrobe.fileprovider",
                        photoFile);
                // The read grant lets the receiving camera app open the content Uri returned by
                // FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }
        // Request code 1 leads to the crop or preview step in onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Shows the photo source dialog, then sizes it to 4/5 of the screen width and windowPercent of
     * its height. On a 1080-wide screen that is 864 px, and the height is truncated to an int.
     * Outside touches and the back key cancel it.
     */
    public void createPhotoDialog(Context context,float windowPercent) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        //屏幕宽
        final int screenWidth = dm.widthPixels;
        //屏幕高
        final int screenHeight = dm.heightPixels;
        View view = View.inflate(context, R.layout.photo_dialog_layout, null);
        //新建dialog
        final Dialog dialog = new Dialog(context, R.style.dialogNoBg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The three buttons take a photo, pick one from the gallery, or cancel, and each dismisses
        // the dialog after acting.
        Button takePhoto = view.findViewById(R.id.photo_p);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto(AddWardrobeActivity.this);
                dialog.dismiss();
            }
        });
        Button pickPhoto = view.findViewById(R.id.photo_a);
        pickPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
                dialog.dismiss();
            }
        });
        Button cancel = view.findViewById(R.id.photo_c);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = screenWidth * 4 / 5;
        layoutParams.height = (int)(screenHeight * (windowPercent));
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Selects a stored value by simulating a click on every CustomeButton in the tagged row whose
     * value equals val, so the button's own click handling sets its state. A value that matches no
     * button changes nothing.
     */
    public void setSelectedValue(TableLayout tbl,String tag, String val){
        int rowCnt = tbl.getChildCount();
        for(int i=0;i<rowCnt;i++){
            View v = tbl.getChildAt(i);
            if(v instanceof TableRow && tag.equals(v.getTag())){
                int cnt = ((TableRow) v).getChildCount();
                for(int j=0;j<cnt;j++){
                    if(((TableRow) v).getChildAt(j) instanceof CustomeButton){
                        CustomeButton btn = (CustomeButton) ((TableRow) v).getChildAt(j);
                        if(btn.getButtonValue().equals(val)){
                            btn.performClick();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends only when an image file exists or the item is being edited; otherwise it returns
     * without a request and the activity stays open. A present file selects the insert endpoint,
     * even in edit mode, and adds a "file" part. Without one it uses the update endpoint. openId
     * falls back to "" when the preference is missing.
     */
    public void uploadWardrobe(final File imageFile, String name, String buyTime, String description, String price, String season, String scene, String color,final int id){
        if((itemJson == null && imageFile != null) || itemJson != null){
            SharedPreferences pref = getSharedPreferences("wardrobe",MODE_PRIVATE);
            String openId = pref.getString("openId","");
            OkHttpClient client = ((MainApplication)getApplication()).getOkHttpClient();
            RequestBody requestBody = null;
            Request.Builder reqBuild = null;
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            String urlStr = "";
            if(imageFile != null){
                urlStr = "http://wardrobe-server.example:65505/appdev_web/wardrobe/wardrobeInsert";
                RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
                builder.addFormDataPart("file", imageFile.getName(), fileBody);
            }else{
                urlStr = "http://wardrobe-server.example:65505/appdev_web/wardrobe/wardrobeUpdate";
            }
            // "time" carries the current epoch milliseconds, and "id" is -1 for new items.
            builder.addFormDataPart("userId",openId)
                    .addFormDataPart("wardrobeTypeId", wardrobeType)
                    .addFormDataPart("name", name)
                    .addFormDataPart("time", System.currentTimeMillis()+"")
                    .addFormDataPart("buyTime", buyTime)
                    .addFormDataPart("description", description)
                    .addFormDataPart("season", season)
                    .addFormDataPart("scene", scene)
                    .addFormDataPart("price", price)
                    .addFormDataPart("color", color)
                    .addFormDataPart("id", id+"");

            requestBody = builder.build();
            reqBuild = new Request.Builder().url(urlStr).post(requestBody);
            Request request = reqBuild.build();
            // newBuilder makes a client that shares the app client's connections and pool but has
            // a 15-second read timeout; a new one is built for each upload.
            client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build()
                    .newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Runs on an OkHttp background thread, so the toast and finish go through the
                    // UI-thread handler.
                    Log.i("appdev",e.getLocalizedMessage());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(AddWardrobeActivity.this,"连接服务器失败,请稍后重试!",Toast.LENGTH_SHORT).show();
                            AddWardrobeActivity.this.finish();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is turned into a string before the
                    // response is closed.
                    String result = response.body().string();
                    response.close();
                    Log.i("appdev",result);
                    // Only a body of exactly "1" counts as success; anything else shows the
                    // failure toast and closes the screen.
                    if(!"1".equals(result)){
                        handler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(AddWardrobeActivity.this,"保存失败,请稍后重试!",Toast.LENGTH_SHORT).show();
                                AddWardrobeActivity.this.finish();
                            }
                        });
                        return;
                    }
                    // Result code 2 tells the caller that an item was saved.
                    AddWardrobeActivity.this.setResult(2);
                    AddWardrobeActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 1:
                if(resultCode == RESULT_OK){
                    boolean crop = prefs.getBoolean("photo_crop", false);
                    //裁剪照片
                    if(crop){
                        // The crop writes to the same photoUri it reads, so its result (request 2)
                        // decodes from the same Uri.
                        Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setDataAndType(photoUri, "image/*");
                        intent.putExtra("scale", true);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, 2);
                    }else{
                        try {
                            Bitmap bitmap = loadBitmap(photoUri);
                            wardrobeImageView.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // Clearing photoFile on cancel keeps save from sending a file the camera never
                    // wrote and skips the media scan below.
                    photoFile = null;
                }
                //通知媒体库扫描照片文件
                if(photoFile != null){
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(photoFile));
                    sendBroadcast(scanIntent);
                }
                break;
            case 2: {
                if(resultCode == RESULT_OK){
                    try {
                        // Decode failures after cropping are ignored, leaving the previous preview
                        // in place.
                        Bitmap bitmap = loadBitmap(photoUri);
                        wardrobeImageView.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            // Runs whatever the result code is. A returned Uri replaces photoUri and clears
            // photoFile so save resolves the gallery image; with no data, the previous photoUri is
            // decoded again.
            case 3: {
                try {
                    //优先使用data中返回的Uri
                    if(data != null){
                        photoUri = data.getData();
                        if(photoUri != null) photoFile = null;
                    }
                    if(photoUri != null){
                        Bitmap bitmap = loadBitmap(photoUri);
                        wardrobeImageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // itemJson must be parsed before initViews, which reads it to fill in the fields.
        // Malformed JSON leaves it null, so the screen acts in add mode.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wardrobe);
        // Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        try {
            String jsonStr = getIntent().getStringExtra("item");
            if(jsonStr != null){
                itemJson = new JSONObject(jsonStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initViews();
    }

    /**
     * Only request 1025 is acted on; a grant reopens the photo dialog and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(this, requestCode, permissions,
                grantResults, new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        if (requestCode == 1025) {
                            showPhotoDialog();
                        }
                    }

                    @Override
                    public void onPermissionDenied(int requestCode) {
                    }
                });
    }

}
