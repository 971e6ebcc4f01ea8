/*
 * Builds the settings tab: after its view is created it looks up views through the host activity,
 * mirrors three check boxes to boolean preferences in the "wardrobe" file, and shows the version
 * label and save path. Login state reaches the tab through a LoginInfoListener that the host
 * fetches with getLoginListener and calls with a profile JSON or on logout. Clicks are passed to
 * the host, which the code casts to WelcomeIndexActivity, for logout, switching users and opening
 * the liked list.
 */
package com.belrenex.wardrobe.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.utils.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MySettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private ImageView userAvatar;
    private ImageView userSexImage;
    private TextView userNameText;

    private LinearLayout userSwitchLayout;
    private ImageView userSwitchImage;

    private SharedPreferences preferences;

    private LinearLayout myLikeLayout;
    private LinearLayout taobaoSettingLayout;
    private Button loginOutButton;

    private Handler handler = new Handler();
    private LoginInfoListener userInfoListener;
    private LinearLayout loginOutLayout;
    private TextView savePathText;

    private CheckBox photoCropBox;
    private CheckBox tbGoodAutoBox;
    private CheckBox photoSaveBox;

    private TextView versionText;

    /**
     * onLogin receives the profile JSON of the signed-in user; onLogout resets the avatar and
     * hides the name and the logout row.
     */
    public interface LoginInfoListener{
        void onLogin(JSONObject object);
        void onLogout();
    }

    public void initViews(){
        preferences = getActivity().getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        versionText = getActivity().findViewById(R.id.settingTextVersion);
        versionText.setText("版本 "+AppUtils.getVersionLabel(getActivity()));

        myLikeLayout = getActivity().findViewById(R.id.myLikeLinear);
        myLikeLayout.setOnClickListener(this);

        taobaoSettingLayout = getActivity().findViewById(R.id.mySettingTb);
        MainApplication application = ((MainApplication) getActivity().getApplication());
        // The section is made visible only for one particular app key; otherwise it keeps the
        // visibility set in the layout.
        if(application.getAppKey().equals("xiaomi")){
            taobaoSettingLayout.setVisibility(View.VISIBLE);
        }

        photoCropBox = getActivity().findViewById(R.id.photoCropBox);
        tbGoodAutoBox = getActivity().findViewById(R.id.tbGoodAutoBox);
        photoSaveBox = getActivity().findViewById(R.id.photoSaveBox);

        // The boxes are set from saved values before the listeners are attached, so restoring them
        // does not write back to preferences.
        photoCropBox.setChecked(preferences.getBoolean("photo_crop",false));
        photoSaveBox.setChecked(preferences.getBoolean("photo_save",false));
        tbGoodAutoBox.setChecked(preferences.getBoolean("tb_auto",false));

        photoCropBox.setOnCheckedChangeListener(this);
        tbGoodAutoBox.setOnCheckedChangeListener(this);
        photoSaveBox.setOnCheckedChangeListener(this);

        userAvatar = getActivity().findViewById(R.id.userImage);
        RequestOptions options = RequestOptions.circleCropTransform();
        Glide.with(getActivity()).load(R.drawable.women_b).apply(options).into(userAvatar);
        userSexImage = getActivity().findViewById(R.id.userSexImage);
        userNameText = getActivity().findViewById(R.id.userRegistName);

        userSwitchLayout = getActivity().findViewById(R.id.userSwitchLayout);
        userSwitchLayout.setOnClickListener(this);
        userSwitchImage = getActivity().findViewById(R.id.userSwitchImage);
        userSwitchImage.setOnClickListener(this);
        // Which profile keys are read depends on the saved "source": "email" uses image_url and
        // nickname, the next value checked uses figureurl_qq_2 and nickname, and anything else,
        // including an empty source, uses profile_image_url and name. All keys are read before any
        // view changes, so a missing key is logged and leaves the display as it was.
        userInfoListener = new LoginInfoListener() {
            @Override
            public void onLogin(JSONObject object) {
                String avatarUrl = null;
                String userName = null;
                try {
                    String source = preferences.getString("source","");
                    if("email".equals(source)){
                        avatarUrl = object.getString("image_url");
                        userName = object.getString("nickname");
                    }else if("qq".equals(source)){
                        avatarUrl = object.getString("figureurl_qq_2");
                        userName = object.getString("nickname");
                    }
                    else{
                        avatarUrl = object.getString("profile_image_url");
                        userName = object.getString("name");
                    }
                    userNameText.setVisibility(View.VISIBLE);
                    userNameText.setText("昵称："+userName);
                    RequestOptions options = RequestOptions.circleCropTransform();
                    // loginOutLayout is assigned further down in initViews, so this listener must
                    // not be called before initViews has finished.
                    loginOutLayout.setVisibility(View.VISIBLE);
                    Glide.with(getActivity()).load(avatarUrl).apply(options).into(userAvatar);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onLogout(){

                // The visibility changes are posted to the main thread, while the default avatar
                // is loaded directly in the calling thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginOutLayout.setVisibility(View.GONE);
                        userNameText.setVisibility(View.GONE);
                    }
                });
                RequestOptions options = RequestOptions.circleCropTransform();
                Glide.with(getActivity()).load(R.drawable.women_b).apply(options).into(userAvatar);
            }
        };

        loginOutButton = getActivity().findViewById(R.id.loginOutBtn);
        loginOutButton.setOnClickListener(this);

        loginOutLayout = getActivity().findViewById(R.id.loginOutLinear);

        savePathText = getActivity().findViewById(R.id.savePicPathTextView);
        // The shown path is the external storage root followed by a "wardrobe" folder; it is
        // display text only.
        savePathText.setText(Environment.getExternalStorageDirectory() + File.separator +"wardrobe");
    }

    /**
     * Returns null until onViewCreated has run initViews.
     */
    public LoginInfoListener getLoginListener() {
        return userInfoListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_setting, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each box writes its own key: crop to "photo_crop", save to "photo_save", auto to
        // "tb_auto"; apply stores the value asynchronously.
        switch (buttonView.getId()){
            case R.id.photoCropBox:
                preferences.edit().putBoolean("photo_crop",isChecked).apply();
                break;
            case R.id.photoSaveBox:
                preferences.edit().putBoolean("photo_save",isChecked).apply();
                break;
            case R.id.tbGoodAutoBox:
                preferences.edit().putBoolean("tb_auto",isChecked).apply();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.loginOutBtn:
                ((WelcomeIndexActivity) getActivity()).getAuthManager().logout();
                break;

            case R.id.myLikeLinear:
                // When no one is signed in, the host's login text is clicked instead, so the liked
                // list opens only for a signed-in user.
                if(((WelcomeIndexActivity) getActivity()).getAuthManager().isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyLikeActivity.class);
                    startActivity(intent);
                }else{
                    ((WelcomeIndexActivity) getActivity()).getUserLoginText().performClick();
                }
                break;

            case R.id.userImage:
                break;

            // The switch row and its image share the same switch-user action.
            case R.id.userSwitchLayout:
            case R.id.userSwitchImage:
                ((WelcomeIndexActivity) getActivity()).getAuthManager().switchUser();
                break;
        }
    }
}
