/*
 * Signs the user in to the main welcome activity by three routes: email and password posted to the
 * app's server, QQ through the Tencent SDK, and Weibo through its SSO SDK. Each route ends the
 * same way. The openId, token, expiry and source go into the shared preferences, and the
 * activity's login text is hidden. The avatar is loaded into its login image with Glide, the
 * profile is posted to the server's user-insert endpoint, and every fragment login listener that
 * exists is notified. Passing true to loginQq or loginSina reuses the saved openId and token
 * instead of opening authorization, so those preferences are the state every path reads and
 * writes.
 */
package com.belrenex.wardrobe.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.activity.RegisterActivity;
import com.belrenex.wardrobe.activity.WelcomeIndexActivity;
import com.belrenex.wardrobe.view.CustomeEditText3;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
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

/**
 * 登录管理：邮箱、QQ、新浪
 */
public class LoginManager {

    /**
     * The host screen whose login text, login image and four fragments every login result updates;
     * its main looper also backs handler.
     */
    private WelcomeIndexActivity activity;
    /**
     * Holds the string keys openId, token, expires and source; a blank or missing openId is what
     * loginQq and loginSina treat as not signed in.
     */
    private SharedPreferences prefs;

    public LoginManager(WelcomeIndexActivity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
        // Bound to the activity's main looper so the Weibo callbacks, which arrive off the main
        // thread, can post their toasts, view changes and preference writes back to it.
        handler = new Handler(activity.getMainLooper());
    }

    /**
     * Static, so it needs only an Activity for its application context; the server's reply reaches
     * the caller only through callback.
     */
    public static void registerUser(final Activity activity, File file, String nickName, String email,
                                    String password, String code, final LoginManager.HttpCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // file must be non-null, since it supplies both this body and the part's file name on the
        // next line.
        RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), file);
        builder.addFormDataPart("file", file.getName(), imageBody)//"file"和服务器约定好的
                .addFormDataPart("email", email)
                .addFormDataPart("password", password)
                .addFormDataPart("nickname", nickName)
                .addFormDataPart("code", code)
                .addFormDataPart("version", AppUtils.getVersionLabel(activity.getApplicationContext()));//上传的参数

        String registerUrl = "http://api.example:65505/app_web/user/register";
        AppUtils.postMultipart(activity.getApplication(), registerUrl, builder, callback);
    }

    /**
     * Posts a form holding only the email field; the server's reply is handed unchanged to
     * callback.
     */
    public static void requestEmailCode(Activity activity, String email, final LoginManager.HttpCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("email", email);

        String emailCodeUrl = "http://api.example:65505/app_web/user/getEmailCode";

        AppUtils.postMultipart(activity.getApplication(), emailCodeUrl, builder, callback);
    }

    /**
     * Callback shape for every server post here: onSuccess receives the raw response body text,
     * onFailure carries no detail, and the callers in this class leave onFailure empty.
     */
    public interface HttpCallback {
        void onSuccess(String response);

        void onFailure();
    }


    /**
     * 弹出登录窗口
     *
     * @param context
     * @param heightParams
     * @param widthParams
     */
    public void showLoginDialog(Context context, float heightParams, float widthParams) {

        //获取屏幕宽高
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The screen size in pixels is kept so the dialog can be sized as fractions of it at the
        // end; for example, widthParams 0.8 on a 1080-pixel-wide screen gives an 864-pixel-wide
        // dialog.
        int deviceWidth = metrics.widthPixels;
        int deviceHeight = metrics.heightPixels;
        //用于在dialog容器中加载视图
        View loginView = View.inflate(context, R.layout.login_dialog_layout, null);


        final Dialog dialog = new Dialog(context, R.style.dialogNoBg);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(loginView);
        dialog.setCancelable(true);
        // The back key still dismisses the dialog, but touches outside it do not, so the close
        // link, a third-party button or a successful email login is the usual way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final CustomeEditText3 emailEditText = loginView.findViewById(R.id.emailLogin);
        final CustomeEditText3 passwordEditText = loginView.findViewById(R.id.passwordLogin);

        // One listener serves every button and dispatches on view id; cases that break fall
        // through to dismiss the dialog, while cases that return leave it open.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // QQ and Weibo are called with false, which always starts a fresh
                    // authorization, and the dialog closes right away without waiting for the
                    // result.
                    case R.id.qqLoginBtn:
                        loginQq(false);
                        break;
                    case R.id.sinaLoginBtn:
                        loginSina(false);
                        break;
                    // Close does nothing itself; breaking out reaches the dismiss below.
                    case R.id.userDialogClose:
                        break;
                    case R.id.userLoginSureBtn: //邮箱登录按钮
                        String email = emailEditText.getText();
                        String password = passwordEditText.getText();
                        boolean emailMatches = email.matches("^[A-Za-z0-9][\\w\\-\\.]{0,12}@([\\w\\-]+\\.)+[\\w]{2,}$");
                        // Emptiness is checked before the format result so a blank field gets its
                        // own message, even though the match above is computed either way.
                        if ("".equals(email) || "".equals(password)) {
                            Toast.makeText(context, "账号密码不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!emailMatches) {
                            Toast.makeText(context, "邮箱格式错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The dialog stays open here; loginWithEmail closes it only after the
                        // server reports status 0, so a failed attempt keeps the typed values for
                        // a retry.
                        loginWithEmail(dialog, email, password);
                        return;
                    case R.id.userRigster:
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Registration is started from the activity field, not the dialog context,
                        // and the dialog stays showing behind it because this case returns.
                        intent.setClass(activity, RegisterActivity.class);
                        activity.startActivity(intent);
                        return;
                    default:
                        return;
                }
                // Reached only by the QQ, Weibo and close cases, which break instead of returning.
                dialog.dismiss();
            }
        };

        ImageView qqLoginBtn = loginView.findViewById(R.id.qqLoginBtn);
        ImageView sinaLoginBtn = loginView.findViewById(R.id.sinaLoginBtn);
        TextView userRegister = loginView.findViewById(R.id.userRigster);
        TextView userDialogClose = loginView.findViewById(R.id.userDialogClose);
        Button userLoginSureBtn = loginView.findViewById(R.id.userLoginSureBtn);

        qqLoginBtn.setOnClickListener(listener);
        sinaLoginBtn.setOnClickListener(listener);
        userRegister.setOnClickListener(listener);
        userDialogClose.setOnClickListener(listener);
        userLoginSureBtn.setOnClickListener(listener);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // The cast truncates toward zero: 0.6 of a 1081-pixel-wide screen is 648.6, giving 648.
        int width = (int) (deviceWidth * widthParams);
        int height = (int) (deviceHeight * heightParams);
        layoutParams.width = width;
        layoutParams.height = height;
        dialogWindow.setAttributes(layoutParams);
    }

    /**
     * Created by loginSina; logout clears the Weibo token store only when this exists, and
     * getSsoHandler exposes it to callers.
     */
    private SsoHandler ssoHandler;
    /**
     * Created anew on every loginQq call; logout signs out of the SDK only when it exists.
     */
    private Tencent tencentAuth;
    /**
     * Replaced each time profile data is requested, so each request is built from the token
     * currently set on tencentAuth.
     */
    private UserInfo userInfo;
    private Handler handler; //新浪微博的回调需要使用handler进行更新UI

    /**
     * 登录新浪
     *
     * @param flag true时使用已保存的openId、token获取用户信息，false时重新授权登录
     */
    public void loginSina(boolean flag) {
        // The SDK is installed and a new SsoHandler is built on every call, so authorizeSina
        // always uses the handler from the latest call.
        WbSdk.install(activity,
                new AuthInfo(activity,
                        "YOUR_WEIBO_APP_KEY",
                        "https://api.weibo.com/oauth2/default.html",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        ssoHandler = new SsoHandler(activity);
        // Any non-blank saved openId counts, whichever route wrote it.
        boolean logined = !"".equals(prefs.getString("openId", ""));
        // Three outcomes: flag true with a saved openId fetches the profile with the stored token;
        // flag true without one does nothing; flag false always falls through to authorization,
        // whether or not a login is saved.
        if (logined || flag) {
            if (flag && logined) {
                Log.i("wardrobe", "开始获取新浪用户信息");
                // 使用已保存的数据登录
                String openId = prefs.getString("openId", "");
                String token = prefs.getString("token", "");
                fetchSinaUserInfo(openId, token);
                return;
            }
            if (flag) {
                return;
            }
        }
        authorizeSina();
    }

    /**
     * 获取新浪用户信息
     */
    public void fetchSinaUserInfo(String uid, String token) {
        // The token and uid are concatenated into the query string without encoding.
        String url = "https://api.weibo.com/2/users/show.json?access_token=" + token + "&uid=" + uid;
        OkHttpClient client = ((MainApplication) activity.getApplication()).getOkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        // Derives a client from the application's shared OkHttpClient with a 15-second read
        // timeout; newBuilder leaves the shared client's own settings unchanged.
        Call call = client.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged: no message reaches the user and the UI stays
                // as it was.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read and the response closed on the network thread; parsing and all
                // view changes are then posted through handler to the main thread.
                final String res = response.body().string();
                response.close();
                Log.i("wardrobe", "新浪用户数据返回");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject userJson = null;
                        try {
                            userJson = new JSONObject(res);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "服务器故障", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 令牌过期或无效时新浪返回错误信息（error_code），不算登录
                        if (userJson.has("error_code")) {
                            Toast.makeText(activity, "授权信息过期，请重新登录", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        //更新UI
                        activity.getUserLoginText().setText("已登录");
                        // The text is set and then hidden; isLoggedIn relies on the image being
                        // visible, not on this text.
                        activity.getUserLoginText().setVisibility(View.GONE);
                        //加载登录用户图像
                        activity.getUserLoginImage().setVisibility(View.VISIBLE);
                        // A missing profile_image_url throws before both the avatar load and the
                        // upload, yet the fragments below are still notified.
                        try {
                            RequestOptions options = RequestOptions.circleCropTransform();
                            String url = userJson.getString("profile_image_url");
                            Glide.with(activity).load(url)
                                    .apply(options)
                                    .into(activity.getUserLoginImage());
                            uploadSinaUser(userJson);//上传新浪用户信息
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each fragment is skipped if it or its listener is null, so a fragment
                        // that does not exist yet simply misses this login.
                        if (null != activity.getSettingFragment() && null != activity.getSettingFragment().getLoginListener())
                            activity.getSettingFragment().getLoginListener().onLogin(userJson);
                        if (null != activity.getWardrobeFragment() && null != activity.getWardrobeFragment().getLoginListener())
                            activity.getWardrobeFragment().getLoginListener().onLogin(userJson);
                        if (null != activity.getWearFragment() && null != activity.getWearFragment().getLoginListener())
                            activity.getWearFragment().getLoginListener().onLogin(userJson);
                        if (null != activity.getDatasFragment() && null != activity.getDatasFragment().getLoginListener())
                            activity.getDatasFragment().getLoginListener().onLogin(userJson);

                    }
                });

            }
        });
    }

    /**
     * 授权新浪
     */
    public void authorizeSina() {

        ssoHandler.authorizeClientSso(new WbAuthListener() {
            @Override
            public void onSuccess(final Oauth2AccessToken oauth2AccessToken) {
                // An invalid session is dropped silently: no toast, no saved credentials, no
                // profile fetch.
                if (oauth2AccessToken.isSessionValid()) {
                    // The profile fetch is given the uid and token directly and starts before the
                    // credentials are saved, since the save is only queued on the main thread
                    // afterwards.
                    fetchSinaUserInfo(oauth2AccessToken.getUid(), oauth2AccessToken.getToken());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("wardrobe", "微博登陆成功，有数据返回");
                            Toast.makeText(activity, "登陆成功", Toast.LENGTH_SHORT).show();
                            String openId = oauth2AccessToken.getUid();
                            String token = oauth2AccessToken.getToken();
                            // Stored as a decimal string because every credential preference here
                            // is a string.
                            String expires = oauth2AccessToken.getExpiresTime() + "";
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("openId", openId);
                            editor.putString("token", token);
                            editor.putString("expires", expires);
                            // source records which route wrote the credentials: sina here, qq and
                            // email on the other paths.
                            editor.putString("source", "sina");
                            // commit writes synchronously; this runs on the main thread through
                            // handler.
                            editor.commit();
                        }
                    });
                }
            }

            @Override
            public void cancel() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "取消授权！", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onFailure(final WbConnectErrorMessage wbConnectErrorMessage) {
                // The SDK's error text is logged and also shown to the user in a long toast.
                Log.i("wardrobe", wbConnectErrorMessage.getErrorMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "授权失败！" + wbConnectErrorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }


    /**
     * 传递新浪用户信息到服务器，保存或覆盖更新
     *
     * @param jsonObject
     * @throws JSONException
     */
    public void uploadSinaUser(JSONObject jsonObject) throws JSONException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);    //表单类型
        // Maps the Weibo profile onto the same form the QQ upload uses: any gender other than m is
        // sent as 女, location fills both province and city, screen_name goes into year, and userId
        // comes from the saved openId rather than the JSON. A missing key throws JSONException
        // before anything is sent.
        builder.addFormDataPart("nickname", jsonObject.getString("name"))
                .addFormDataPart("userId", prefs.getString("openId", ""))
                .addFormDataPart("gender", "m".equals(jsonObject.getString("gender")) ? "男" : "女")
                .addFormDataPart("province", jsonObject.getString("location"))
                .addFormDataPart("city", jsonObject.getString("location"))
                .addFormDataPart("year", jsonObject.getString("screen_name"))
                .addFormDataPart("imageUrl", jsonObject.getString("profile_image_url"))
                .addFormDataPart("version", AppUtils.getVersionLabel(activity.getApplicationContext()));
        // The callback is null, so the server's reply is ignored.
        AppUtils.postMultipart(activity.getApplication(), "http://api.example:65505/app_web/wardrobe/wardrobeUserInsert", builder, null);
    }


    /**
     * 注销（登出）
     */
    public void logout() {
        // The QQ SDK is signed out only if loginQq ran on this instance, and the Weibo token store
        // is cleared only if loginSina ran.
        if (null != tencentAuth)
            tencentAuth.logout(activity);
        if (null != ssoHandler) {
            AccessTokenKeeper.clear(activity);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // expires is left as stored; with openId blank, loginQq and loginSina treat the user as
        // signed out.
        editor.putString("openId", "");
        editor.putString("token", "");
        editor.putString("source", "");
        editor.commit();
        activity.getUserLoginText().setText("请登录");
        activity.getUserLoginText().setVisibility(View.VISIBLE);
        //加载默认用户信息
        activity.getUserLoginImage().setVisibility(View.GONE);

        // Unlike the login paths, these calls have no null checks, so all four fragments and their
        // listeners must exist when logout runs.
        activity.getSettingFragment().getLoginListener().onLogout();
        activity.getWardrobeFragment().getLoginListener().onLogout();
        activity.getWearFragment().getLoginListener().onLogout();
        activity.getDatasFragment().getLoginListener().onLogout();
    }

    /**
     * 上传用户信息
     * <p>
     * userId, nickname, gender, province, city, year, url
     *
     * @param userJson
     * @throws JSONException
     */
    public void uploadQqUser(JSONObject userJson) throws JSONException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);    //表单类型
        // QQ profile keys pass through under the same names, apart from imageUrl, which takes
        // figureurl_qq_2, the same avatar field qqUserInfoListener loads; userId comes from the
        // saved openId and a missing key throws before sending.
        builder.addFormDataPart("nickname", userJson.getString("nickname"))
                .addFormDataPart("userId", prefs.getString("openId", ""))
                .addFormDataPart("gender", userJson.getString("gender"))
                .addFormDataPart("province", userJson.getString("province"))
                .addFormDataPart("city", userJson.getString("city"))
                .addFormDataPart("year", userJson.getString("year"))
                .addFormDataPart("imageUrl", userJson.getString("figureurl_qq_2"))
                .addFormDataPart("version", AppUtils.getVersionLabel(activity.getApplicationContext()));
        AppUtils.postMultipart(activity.getApplication(), "http://api.example:65505/app_web/wardrobe/wardrobeUserInsert", builder, null);
    }

    /**
     * 登录QQ
     * userId, nickname, gender, province, city, year, url
     *
     * @param flag true时免登录
     */
    public void loginQq(boolean flag) {

        // A fresh Tencent instance on each call holds no tokens until the saved ones are applied
        // below or a new login completes.
        tencentAuth = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());

        //判断是否登录
        boolean isSessionValid = tencentAuth.isSessionValid();
        // first is true when no openId is saved.
        boolean first = "".equals(prefs.getString("openId", ""));
        // As with Weibo: flag true with a saved openId restores the session and fetches the
        // profile, flag true without one returns, and flag false always falls through to a new
        // login.
        if (isSessionValid || !first || flag) {
            if (flag && !"".equals(prefs.getString("openId", ""))) { //免登录
                tencentAuth.setOpenId(prefs.getString("openId", ""));
                tencentAuth.setAccessToken(prefs.getString("token", ""), prefs.getString("expires", ""));
                Log.i("wardrobe", "开始获取用户信息");
                userInfo = new UserInfo(activity, tencentAuth.getQQToken());
                userInfo.getUserInfo(qqUserInfoListener);
                return;
            }
            if (flag) {
                return;
            }
        }
        //执行登录
        tencentAuth.login(activity, "all", qqListener);
    }

    /**
     * qq登录回调
     */
    private IUiListener qqListener = new IUiListener() {

        // Only a reply with ret 0 counts; it saves openid, access_token and expires_in with source
        // qq, then requests the profile through qqUserInfoListener.
        @Override
        public void onComplete(Object response) {
            if (response != null) {
                try {
                    JSONObject jsonResponse = (JSONObject) response;
                    if (jsonResponse.getInt("ret") == 0) {
                        Log.i("wardrobe", "登陆成功，有数据返回:");
                        Toast.makeText(activity, "登陆成功", Toast.LENGTH_SHORT).show();
                        // 有数据返回
                        String openId = jsonResponse.getString("openid");
                        String token = jsonResponse.getString("access_token");
                        String expires = jsonResponse.getString("expires_in");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("openId", openId);
                        editor.putString("token", token);
                        editor.putString("expires", expires);
                        editor.putString("source", "qq");
                        editor.commit();
                        // The values must be applied to tencentAuth before UserInfo is created,
                        // because UserInfo takes its token from getQQToken.
                        tencentAuth.setOpenId(openId);
                        tencentAuth.setAccessToken(token, expires);

                        Log.i("wardrobe", "开始获取用户信息");
                        userInfo = new UserInfo(activity, tencentAuth.getQQToken());
                        userInfo.getUserInfo(qqUserInfoListener);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onError(UiError e) {
            // Errors are only logged; the user sees nothing.
            Log.e("wardrobe", e.errorDetail);
        }

        @Override
        public void onCancel() {
            Log.i("wardrobe", "onCancel");
        }
    };

    /**
     * 登录邮箱
     *
     * @param dialog
     * @param email
     * @param password
     */
    public void loginWithEmail(final Dialog dialog, final String email, String password) {
        // The credentials are posted as a plain form; the dialog is only closed by the success
        // branch of the callback below.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);    //表单类型
        builder.addFormDataPart("email", email)
                .addFormDataPart("password", password);

        String emailLoginUrl = "http://api.example:65505/app_web/user/userLogin";

        LoginManager.HttpCallback callback = new LoginManager.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // 响应中含有token，不写入日志
                Log.i("wardrobe", "emailUserLogin");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // status is read as a string, so a reply without it throws and is reported as
                    // a server fault, the same as unparsable text.
                    if ("0".equals(jsonObject.getString("status"))) {
                        //登录成功
                        Toast.makeText(activity, "登录成功", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        //登陆成功后进行的操作
                        handleLoginResponse(jsonObject);

                    } else {
                        Toast.makeText(activity, "账号/密码错误", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "服务器故障", Toast.LENGTH_SHORT).show();
                }
            }

            // Transport failures show no message, and the dialog stays open.
            @Override
            public void onFailure() {

            }
        };
        AppUtils.postMultipart(activity.getApplication(), emailLoginUrl, builder, callback);
    }

    public void uploadThirdPartyUser(JSONObject jsonObject) throws JSONException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);    //表单类型
        // Sends only nickname, open_id and image_url from a server login reply, so no gender or
        // location fields are posted on this path; a missing key throws to the caller.
        builder.addFormDataPart("nickname", jsonObject.getString("nickname"))
                .addFormDataPart("userId", jsonObject.getString("open_id"))
                .addFormDataPart("imageUrl", jsonObject.getString("image_url"))
                .addFormDataPart("version", AppUtils.getVersionLabel(activity.getApplicationContext()));
        AppUtils.postMultipart(activity.getApplication(), "http://api.example:65505/app_web/wardrobe/wardrobeUserInsert", builder, null);
    }

    /**
     * 授权获取用户信息
     */
    private IUiListener qqUserInfoListener = new IUiListener() {

        // Runs the same UI steps as the Weibo path. On ret 0 the avatar from figureurl_qq_2 is
        // loaded, the profile is uploaded and every existing fragment listener is told. Any other
        // ret changes nothing.
        @Override
        public void onComplete(Object response) {
            if (response != null) {
                try {
                    JSONObject jsonResponse = (JSONObject) response;
                    if (jsonResponse.getInt("ret") == 0) {
                        Log.i("wardrobe", "用户数据返回:");
                        //更新UI
                        activity.getUserLoginText().setText("已登录");
                        activity.getUserLoginText().setVisibility(View.GONE);
                        //加载登录用户图像
                        activity.getUserLoginImage().setVisibility(View.VISIBLE);
                        // The inner try keeps a missing avatar or profile key from skipping the
                        // fragment notifications below.
                        try {
                            RequestOptions options = RequestOptions.circleCropTransform();
                            String url = jsonResponse.getString("figureurl_qq_2");
                            Glide.with(activity).load(url)
                                    .apply(options)
                                    .into(activity.getUserLoginImage());
                            uploadQqUser(jsonResponse);//上传qq用户信息
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (null != activity.getSettingFragment() && null != activity.getSettingFragment().getLoginListener())
                            activity.getSettingFragment().getLoginListener().onLogin(jsonResponse);
                        if (null != activity.getWardrobeFragment() && null != activity.getWardrobeFragment().getLoginListener())
                            activity.getWardrobeFragment().getLoginListener().onLogin(jsonResponse);
                        if (null != activity.getWearFragment() && null != activity.getWearFragment().getLoginListener())
                            activity.getWearFragment().getLoginListener().onLogin(jsonResponse);
                        if (null != activity.getDatasFragment() && null != activity.getDatasFragment().getLoginListener())
                            activity.getDatasFragment().getLoginListener().onLogin(jsonResponse);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // Profile request errors are ignored silently, leaving the UI logged out.
        @Override
        public void onError(UiError e) {

        }

        @Override
        public void onCancel() {
            Log.i("wardrobe", "onCancel");
        }
    };


    /**
     * 通过保存的openId，token登录
     */
    public void loginByToken(String openId, String token, String expireTime) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);    //表单类型
        // Sends the saved credentials back to the server exactly as stored, including the expiry
        // string.
        builder.addFormDataPart("open_id", openId)
                .addFormDataPart("token", token)
                .addFormDataPart("expire_time", expireTime);
        String userTokenLogin = "http://api.example:65505/app_web/user/userLoginByToken";

        LoginManager.HttpCallback callback = new LoginManager.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                // 响应中含有token，不写入日志
                Log.i("wardrobe", "emailTokenUserLogin");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Status 0 runs handleLoginResponse with no dialog involved, status 1 means
                    // the credentials expired, and any other status is ignored without a message.
                    if ("0".equals(jsonObject.getString("status"))) {
                        //登录成功
                        //登陆成功后进行的操作
                        handleLoginResponse(jsonObject);

                    } else if ("1".equals(jsonObject.getString("status"))) {
                        Toast.makeText(activity, "授权信息过期，请重新登录", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "服务器故障", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {

            }
        };

        AppUtils.postMultipart(activity.getApplication(), userTokenLogin, builder, callback);
    }

    /**
     * Shared finish for server logins, both email and token. The reply must hold open_id, token,
     * expire_time and image_url, plus nickname for the upload. A missing key throws after the UI
     * has already switched to logged in, and callers catch it and show the server-fault toast.
     */
    public void handleLoginResponse(JSONObject jsonObject) throws JSONException {
        //更新UI
        activity.getUserLoginText().setText("已登录");
        activity.getUserLoginText().setVisibility(View.GONE);
        //加载登录用户图像
        activity.getUserLoginImage().setVisibility(View.VISIBLE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("openId", jsonObject.getString("open_id"));
        editor.putString("token", jsonObject.getString("token"));
        editor.putString("expires", jsonObject.getString("expire_time"));
        // source is set to email even when this is reached from loginByToken.
        editor.putString("source", "email");
        editor.commit();
        RequestOptions options = RequestOptions.circleCropTransform();
        String url = jsonObject.getString("image_url");
        Glide.with(activity).load(url)
                .apply(options)
                .into(activity.getUserLoginImage());
        uploadThirdPartyUser(jsonObject);//上传更新用户信息
        if (null != activity.getSettingFragment() && null != activity.getSettingFragment().getLoginListener())
            activity.getSettingFragment().getLoginListener().onLogin(jsonObject);
        if (null != activity.getWardrobeFragment() && null != activity.getWardrobeFragment().getLoginListener())
            activity.getWardrobeFragment().getLoginListener().onLogin(jsonObject);
        if (null != activity.getWearFragment() && null != activity.getWearFragment().getLoginListener())
            activity.getWearFragment().getLoginListener().onLogin(jsonObject);
        if (null != activity.getDatasFragment() && null != activity.getDatasFragment().getLoginListener())
            activity.getDatasFragment().getLoginListener().onLogin(jsonObject);
    }

    public SsoHandler getSsoHandler() {
        return ssoHandler;
    }

    public IUiListener getQqListener() {
        return qqListener;
    }

    /**
     * Simulates a tap on the login text so that whatever click handler the activity set on it
     * runs.
     */
    public void triggerLoginClick() {
        activity.getUserLoginText().performClick();
    }

    /**
     * 切换用户：注销后打开登录框
     */
    public void switchUser() {
        // logout runs first, so the preferences and UI are cleared before the login text is
        // clicked.
        logout();
        triggerLoginClick();
    }

    /**
     * 是否登录
     *
     * @return true 已登录， false 未登录
     */
    public boolean isLoggedIn() {
        // Login state is read from the avatar's visibility, which every successful path sets to
        // VISIBLE and logout sets to GONE; saved preferences alone do not count until a profile or
        // server reply arrives.
        return activity.getUserLoginImage().getVisibility() == View.VISIBLE;
    }


}
