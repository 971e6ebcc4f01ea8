/*
 * Builds a registration screen that collects an avatar, an email, an emailed verification code, a
 * nickname and a password entered twice, checks them, and sends them through
 * LoginManager.registerUser. Tapping the avatar first asks for camera and storage permissions,
 * then opens a dialog offering the camera or the gallery. A camera photo is written to a fixed
 * file, cropped in place through the same URI, and then decoded into the ImageView. A gallery pick
 * replaces imageUri and clears imageFile, and the submit branch later turns whichever of the two
 * is set into the File to upload. A successful code request starts a 60-tick Timer that hides the
 * request button until it runs out, and onDestroy cancels that timer.
 */
package com.belrenex.wardrobe.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.utils.LoginManager;
import com.belrenex.wardrobe.utils.PermissionHelper;
import com.belrenex.wardrobe.view.CustomeEditText3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private Button submitButton;
    private Button cancelButton;
    private Button getCodeButton;
    private ImageView userImage;


    private CustomeEditText3 emailText;


    private CustomeEditText3 codeText;

    private CustomeEditText3 nameText;

    private CustomeEditText3 passwordText;

    private CustomeEditText3 passwordAgainText;

    private TextView codeTimerText;

    // 本地图片
    private Uri imageUri;
    /**
     * Only startCamera sets this, to the capture file. It is cleared when the camera is cancelled
     * or a gallery image arrives, which makes the submit branch resolve the upload file from
     * imageUri instead.
     */
    private File imageFile;


    /**
     * A new Timer is created on each successful code request; it is cancelled either by its own
     * countdown reaching zero or by onDestroy.
     */
    private Timer timer;
    /**
     * Created along with the activity on the main thread, so runnables posted from Timer threads
     * run where views may be touched.
     */
    private Handler handler = new Handler();


    /**
     * Resolves a filesystem path for the avatar upload. A missing or file scheme uses the URI path
     * directly, a content scheme asks the provider for its DATA column, and any other scheme
     * returns null, which the submit branch treats as having no avatar.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        String filePath = null;
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Only the DATA column is requested. If the cursor is empty or lacks the column,
            // filePath stays null and the cache copy below is tried.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                cursor.close();
            }
            if (filePath == null) {
                // Fallback for providers that expose no usable DATA path; whatever
                // AppUtils.copyToCache returns becomes the result.
                filePath = AppUtils.copyToCache(context, uri);
            }
        }
        return filePath;
    }
    /**
     * 判断SD卡是否挂载
     */
    public static boolean isSdCardMounted() {
        // The camera flow writes its capture file to external storage only when this is true.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void showPhotoPicker(){
        // Dialog height as a fraction of screen height: 0.4 in portrait, or 0.6 when width exceeds
        // height. For example, on a 1920x1080 landscape screen the height is 1080*0.6=648.
        float heightRatio=0.4f;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // 横屏需要设置的宽和高偏大
        if(width>height) {
            heightRatio=0.6f;
        }
        showPhotoDialog(this,heightRatio);
    }

    private void pickImageFromGallery(){
        Intent intent =  new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        // Request code 3 routes the picked image to the gallery branch of onActivityResult.
        startActivityForResult(intent,3);
    }

    public Bitmap decodeBitmap(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // 调整图片大小
        options.inSampleSize=2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Try-with-resources closes the stream even when decoding fails. If the URI cannot be
        // opened, openInputStream throws, and the caller's catch handles it.
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        // Every view lookup and listener runs before the user can tap anything, so the onClick and
        // onActivityResult handlers can rely on these fields being non-null.
        initViews();
    }
    public void initViews() {
        submitButton = findViewById(R.id.regSubmitBtn);
        cancelButton = findViewById(R.id.regCancelBtn);
        getCodeButton= findViewById(R.id.regGetCodeBtn);
        userImage = findViewById(R.id.regUserImage);

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        userImage.setOnClickListener(this);

        emailText= findViewById(R.id.regEmailText);
        codeText= findViewById(R.id.regcodeText);
        nameText= findViewById(R.id.regNameText);
        passwordText= findViewById(R.id.regPasswordText);
        passwordAgainText=findViewById(R.id.regPasswordAgain);
        codeTimerText= findViewById(R.id.regCodeTimerText);
    }

    /**
     * Launches the system camera with request code 1. When storage is mounted, the photo goes to a
     * fixed file named wardrobe.jpg in the external storage root, so each capture overwrites the
     * previous one.
     */
    public void startCamera(Activity context){
        int sdk = Build.VERSION.SDK_INT;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //获取SD卡状态
        if (isSdCardMounted()) {
            String imgName = "wardrobe";
            imageFile = new File(Environment
                    .getExternalStorageDirectory(), imgName+".jpg");

            // Creates the parent directory if it is missing, so the camera app has somewhere to
            // write.
            if (!imageFile.getParentFile().exists()) {
                // 生成文件夹
                imageFile.getParentFile().mkdirs();

            }

            // Below Android 7.0 a plain file URI is passed. From 7.0 on, file URIs shared with
            // other apps are rejected, so a FileProvider content URI is used along with a read
            // grant.
            if(sdk<Build.VERSION_CODES.N) {
                imageUri = Uri.fromFile(imageFile);
            }
            else {
                imageUri= FileProvider.getUriForFile(context, "com.belrenex.wardrobe.fileprovider", imageFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            // Without mounted storage, no output extra is set and imageUri keeps whatever value it
            // had before.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it posts no more view updates after the activity is gone.
        if(timer!=null){
            timer.cancel();
        }
    }

    /**
     * Shows a dialog with camera, gallery and close buttons; each button dismisses the dialog
     * after doing its action. bodyHeight is the fraction of screen height to use, as chosen by
     * showPhotoPicker.
     */
    public void showPhotoDialog(final Context context,float bodyHeight) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        //获取屏幕的宽和高
        final int width = displayMetrics.widthPixels;
        final int height = displayMetrics.heightPixels;

        View view =View.inflate(context, R.layout.photo_dialog_layout,null);
        final Dialog dialog = new Dialog(context, R.style.dialogNoBg);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//这句取消了边角黑线
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();//把dialog展示出来

        Button takePhotoButton =  view.findViewById(R.id.photo_p);
        Button albumButton =  view.findViewById(R.id.photo_a);
        Button closeButton =  view.findViewById(R.id.photo_c);
        //为三个按钮设置监听，当点击的时候，会有响应，当点击按钮后dialog消失
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCamera(RegisterActivity.this);
                dialog.dismiss();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
                dialog.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        //设置宽度和高度
        params.width = width * 4/5;
        params.height = (int)(height * bodyHeight);
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Only the exact empty string counts as empty; null or whitespace-only input returns false.
     */
    public boolean isEmpty(String str){
        if("".equals(str)){
            return true;
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // 调用相机拍照
            case 1:

                // After a successful capture, the photo is handed to the system crop activity,
                // which reads and writes the same imageUri. That is why both read and write grants
                // are added.
                if (resultCode == RESULT_OK) {
                    // crop intent 固定写法
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cropIntent.setDataAndType(imageUri, "image/*");//设置类型为图片类型
                    cropIntent.putExtra("scale", true);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);//设置保存的路径

                    // Request code 2 delivers the cropped result to the next case.
                    startActivityForResult(cropIntent, 2);
                } else {
                    // A cancelled capture clears imageFile, so submit falls back to resolving
                    // imageUri.
                    imageFile = null;
                }

                break;
            // 取出剪切的图片数据，展示在ImageView
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        // The crop has overwritten the file behind imageUri, so decoding that URI
                        // shows the cropped avatar. A decode failure is ignored, and the previous
                        // image stays.
                        Bitmap bitmap = decodeBitmap(imageUri);
                        userImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                    }
                } break;
            // The result code is not checked here. If data is null, imageUri keeps its earlier
            // value, and that image is decoded again.
            case 3:
                try{
                    if (data != null) {
                        imageUri = data.getData();
                        // Clearing imageFile marks the avatar as gallery-sourced, so the submit
                        // branch derives the upload file through getFilePathFromUri.
                        if (imageUri != null) imageFile = null;
                    }
                    if(imageUri!=null) {
                        Bitmap bitmap = decodeBitmap(imageUri);
                        userImage.setImageBitmap(bitmap);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v) {
        // Every validation branch fills errMsg, and a single toast at the end of the case reports
        // it. Paths that start a network request return early so that toast is skipped.
        String errMsg="";
        File file=null;
        switch (v.getId()){
            case R.id.regGetCodeBtn:

                String email=emailText.getText();
                if(isEmpty(email)){
                    errMsg="邮箱不能为空";
                }else if(!email.matches("^[A-Za-z0-9][\\w\\-\\.]{0,12}@([\\w\\-]+\\.)+[\\w]{2,}$")){
                    errMsg="邮箱格式错误";
                }else {
                    // The callbacks run later; on success the request button is hidden, and a
                    // countdown label is shown in its place.
                    LoginManager.requestEmailCode(RegisterActivity.this,email, new LoginManager.HttpCallback() {
                        @Override
                        public void onFailure() {
                            Toast.makeText(RegisterActivity.this,"验证码获取失败。",Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(String responseText) {
                            Toast.makeText(RegisterActivity.this,"验证码获取成功，请查看邮箱接收。",Toast.LENGTH_SHORT).show();
                            codeTimerText.setVisibility(View.VISIBLE);
                            getCodeButton.setVisibility(View.GONE);
                            timer = new Timer();
                            // Fires every 1000 ms after a 1000 ms delay. Each tick shows totalTime
                            // and then decrements it, so the label runs from 60 down to 1. On the
                            // tick that reaches 0, the button is restored and the timer cancelled,
                            // roughly 60 seconds after the request.
                            timer.schedule(new TimerTask() {
                                int totalTime = 60;
                                @Override
                                public void run() {
                                    // TimerTask.run executes on the Timer's own thread, so the
                                    // view changes are posted to the main thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            codeTimerText.setText("验证码["+(totalTime--)+"秒]过期");
                                            if(totalTime == 0){
                                                codeTimerText.setVisibility(View.GONE);
                                                getCodeButton.setVisibility(View.VISIBLE);
                                                // The label is reset to its starting text so the
                                                // next countdown begins cleanly.
                                                codeTimerText.setText("验证码[60秒]过期");
                                                timer.cancel();
                                            }
                                        }
                                    });
                                }
                            },1000,1000);
                        }
                    });
                    // Returning here skips the error toast below, because errMsg is still empty on
                    // this path.
                    return;
                }
                Toast.makeText(RegisterActivity.this,errMsg,Toast.LENGTH_SHORT).show();
                break;
            case R.id.regSubmitBtn:
                String userEmail=emailText.getText();
                String password=passwordText.getText();
                String nickname=nameText.getText();
                String passwordAgain=passwordAgainText.getText();
                String code = codeText.getText();

                // A null imageUri means no avatar was ever chosen, so it is reported together with
                // the empty text fields.
                if(imageUri==null || isEmpty(userEmail) || isEmpty(password)||
                        isEmpty(passwordAgain) || isEmpty(nickname) || isEmpty(code)){
                    errMsg="必填项不能为空";
                }
                else {
                    // A camera capture keeps imageFile and is uploaded directly. If imageFile is
                    // null, or its path contains wardrobe_pic, the upload file is resolved from
                    // imageUri instead.
                    if(imageFile==null || imageFile.getAbsolutePath().contains("wardrobe_pic")){
                        if(imageUri!=null){
                            String filePath = getFilePathFromUri(this,imageUri);
                            // 无法解析出本地路径时视为没有头像
                            if(filePath!=null){
                                file = new File(filePath);
                            }
                        }
                    }else {
                        file = imageFile;
                    }
                    // Checks run in order: avatar file, then the full email pattern, then password
                    // equality, then password format. Only the first failure is reported.
                    if(file==null){
                        errMsg="用户头像不能为空";
                    }
                    // 邮箱正则
                    else if(!userEmail.matches("[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?")){
                        errMsg="邮箱格式错误";
                    }
                    else if(!password.equals(passwordAgain)) {
                        errMsg="两次密码不一致";
                    }
                    else if(!password.matches("^(?![^a-zA-Z]+$)(?!\\D+$).{8,}$")) {
                        // The lookaheads require at least one letter and one digit, and .{8,}
                        // requires at least 8 characters. So abcd1234 passes, while abcdefgh and
                        // 12345678 fail.
                        errMsg="密码格式错误，长度至少8位，且必须由字母和数字组成";
                    }else{
                        LoginManager.registerUser(this, file, nickname, userEmail, password, code, new LoginManager.HttpCallback() {
                            @Override
                            public void onFailure() {
                                Toast.makeText(RegisterActivity.this,"服务器故障",Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(String responseText) {
                                String regMsg ;
                                Log.i("appdev","emailUserRegister: "+responseText);
                                // The server replies with a status code as text. Only 0 finishes
                                // the activity; codes 1 to 5 map to specific messages, and
                                // anything else is reported as a server fault.
                                switch (responseText){
                                    case "0": // 注册成功
                                        regMsg = "注册成功,请登录";
                                        Toast.makeText(RegisterActivity.this,regMsg,Toast.LENGTH_SHORT).show();
                                        finish();
                                        return ;
                                    case "1":
                                        regMsg = "请求验证码和邮箱不匹配";
                                        break;
                                    case "2":
                                        regMsg = "验证码错误";
                                        break;
                                    case "3":
                                        regMsg = "验证码过期";
                                        break;
                                    case "4":
                                        regMsg = "验证失败异常";
                                        break;
                                    case "5":
                                        regMsg = "邮箱已经注册过";
                                        break;
                                    default:
                                        regMsg = "服务器故障";
                                        break;
                                }
                                Toast.makeText(RegisterActivity.this,regMsg,Toast.LENGTH_SHORT).show();
                                return ;
                            }
                        });
                        // The request result is reported by the callback, so the empty errMsg
                        // toast below is skipped.
                        return ;
                    }
                }
                Toast.makeText(RegisterActivity.this,errMsg,Toast.LENGTH_SHORT).show();
                break;
            case R.id.regCancelBtn:
                finish();
                break;
            case R.id.regUserImage:
                // 请求权限
                if(PermissionHelper.checkAndRequestPermissions(this,
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1025)) {
                    // When the helper returns true, the picker opens at once. Otherwise it opens
                    // from onRequestPermissionsResult after request 1025 is granted.
                    showPhotoPicker();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 将询问权限的交互交给权限助手处理
        PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults,
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(int requestCode) {
                        // Only the avatar request code 1025 leads to the picker; a denial does
                        // nothing.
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
