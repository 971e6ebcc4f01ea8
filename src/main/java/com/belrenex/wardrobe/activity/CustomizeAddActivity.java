/*
 * Lets the user create a new custom wardrobe, or edit or delete an existing one, depending on
 * whether an "item" JSON string arrives in the launching intent. onCreate inflates the layout and
 * calls initView, which wires the back, save and delete buttons and, in edit mode, fills the
 * fields from that JSON. Save validates the fields and then calls createWardrobe or
 * modifyWardrobe, and delete calls deleteWardrobe. Each of these posts to the server and receives
 * the result on an OkHttp background thread. It relays the outcome to the main thread through the
 * shared handler and closes the screen only when the server reports status 0.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeAddActivity extends Activity {

    private TextView titleView;
    private EditText nameEditText;
    private EditText descEditText;
    private Button deleteButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * OkHttp callbacks run on the UI thread, where toasts, finish and view changes are allowed.
     */
    private Handler handler = new Handler();
    // true until an existing wardrobe item is passed in for editing
    private boolean createMode = true;

    public void initView() {
        // Null when the screen is opened to create. Otherwise it is a JSON object carrying at
        // least wardrobeTypeId, wardrobeName and wardrobeDesc, and it is parsed again on every
        // save or delete click.
        final String item = getIntent().getStringExtra("item");
        titleView = findViewById(R.id.listCustomizeAddTitle);
        findViewById(R.id.addCustomizeBackBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The listener reads nameEditText and descEditText only when clicked, after initView has
        // assigned them further down, so that later assignment order is harmless.
        findViewById(R.id.wardrobeCustomizeSave).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString().trim();
                String desc = descEditText.getText().toString().trim();
                // Checks run on trimmed text, so a name made only of spaces counts as empty and
                // surrounding whitespace never reaches the server.
                if (name.length() == 0) {
                    Toast.makeText(CustomizeAddActivity.this, "名称不能为空！", Toast.LENGTH_LONG).show();
                    return;
                }
                // A name of four characters passes and five is rejected; a description of up to 50
                // characters passes.
                if (name.length() > 4) {
                    Toast.makeText(CustomizeAddActivity.this, "名称长度应小于4！", Toast.LENGTH_LONG).show();
                    return;
                }
                if (desc.length() > 50) {
                    Toast.makeText(CustomizeAddActivity.this, "描述长度应小于50！", Toast.LENGTH_LONG).show();
                    return;
                }
                // A JSONException from building the create body or from re-parsing item lands in
                // the catch below; failures after the request is queued are reported by the
                // callbacks instead.
                try {
                    if (createMode) {
                        createWardrobe(name, desc);
                    } else {
                        JSONObject obj = new JSONObject(item);
                        modifyWardrobe(obj.getString("wardrobeTypeId"), name, desc);
                    }
                } catch (Exception e) {
                    Toast.makeText(CustomizeAddActivity.this, "操作失败！", Toast.LENGTH_LONG).show();
                }
            }
        });
        deleteButton = findViewById(R.id.customizeDeleteBtn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden when item is null, so in normal use item holds the edited
                // wardrobe and only its wardrobeTypeId is sent.
                try {
                    JSONObject obj = new JSONObject(item);
                    deleteWardrobe(obj.getString("wardrobeTypeId"));
                } catch (Exception e) {
                    Toast.makeText(CustomizeAddActivity.this, "删除失败！", Toast.LENGTH_LONG).show();
                }
            }
        });
        nameEditText = findViewById(R.id.customizeName);
        descEditText = findViewById(R.id.customizeDesc);
        // createMode is cleared before parsing, so if the JSON cannot be read the fields stay
        // empty but Save still takes the edit path and re-parses item, ending in the failure
        // toast.
        if (item != null) {
            createMode = false;
            try {
                JSONObject obj = new JSONObject(item);
                deleteButton.setVisibility(View.VISIBLE);
                nameEditText.setText(obj.getString("wardrobeName"));
                descEditText.setText(obj.getString("wardrobeDesc"));
                titleView.setText("编辑衣橱");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Posts a form with the wardrobe id and the stored user id. On status 0 it toasts success and
     * finishes; otherwise it shows the server's info text.
     */
    public void deleteWardrobe(final String wardrobeTypeId) {
        SharedPreferences shp = getSharedPreferences("wardrobe", MODE_PRIVATE);
        // The user id comes from the "wardrobe" preferences file; if none was stored, the empty
        // default is still sent.
        String openId = shp.getString("openId", "");
        FormBody body = new FormBody.Builder().add("wardrobeTypeId", wardrobeTypeId).add("userId", openId).build();
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url("http://wardrobe.example:65505/fliao_web/wardrobeCustomize/deleteWardrobe")
                .post(body).addHeader("Content-Type", "application/x-www-form-urlencoded").build();
        // newBuilder shares the application client's connection pool and dispatcher and overrides
        // only the read timeout, set to 15 seconds for this call.
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CustomizeAddActivity.this, "删除失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            // The body is read fully into a string before the response is closed,
                            // because a closed body can no longer be read.
                            String respText = response.body().string();
                            response.close();
                            JSONObject resp = new JSONObject(respText);
                            // The reply must contain both info and status. If either is missing,
                            // or status is not a number, getString or getInt throws and the catch
                            // shows the generic failure toast; for example, {"status":0} alone
                            // ends there.
                            final String info = resp.getString("info");
                            if (resp.getInt("status") == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, "删除成功！", Toast.LENGTH_LONG).show();
                                        // Finishing returns to the previous screen only after the
                                        // server has confirmed the change.
                                        finish();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CustomizeAddActivity.this, "删除失败！", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Unlike delete and modify, this sends a JSON body with name, description and user id. If that
     * body cannot be built, it throws JSONException before any request is made, and the save
     * listener catches it.
     */
    public void createWardrobe(final String name, final String desc) throws JSONException {
        SharedPreferences shp = getSharedPreferences("wardrobe", MODE_PRIVATE);
        String openId = shp.getString("openId", "");
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        JSONObject obj = new JSONObject();
        obj.put("wardrobeName", name);
        obj.put("wardrobeDesc", desc);
        obj.put("userId", openId);
        RequestBody body = RequestBody.create(mediaType, obj.toString());
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url("http://wardrobe.example:65505/fliao_web/wardrobeCustomize/createWardrobe")
                .post(body).addHeader("Content-Type", "application/json").build();
        // Each call builds its own derived client with the same 15-second read timeout used by the
        // other two requests.
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CustomizeAddActivity.this, "添加失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String respText = response.body().string();
                            response.close();
                            JSONObject resp = new JSONObject(respText);
                            final String info = resp.getString("info");
                            if (resp.getInt("status") == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, "添加成功！", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CustomizeAddActivity.this, "添加失败！", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Sends the new name and description together with the id as a form. Success and failure
     * handling mirror deleteWardrobe, closing the screen only on status 0.
     */
    public void modifyWardrobe(final String wardrobeTypeId, final String name, final String desc) {
        SharedPreferences shp = getSharedPreferences("wardrobe", MODE_PRIVATE);
        String openId = shp.getString("openId", "");
        FormBody body = new FormBody.Builder().add("wardrobeName", name).add("wardrobeDesc", desc)
                .add("wardrobeTypeId", wardrobeTypeId).add("userId", openId).build();
        OkHttpClient httpClient = ((MainApplication) getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url("http://wardrobe.example:65505/fliao_web/wardrobeCustomize/modifyWardrobeName")
                .post(body).addHeader("Content-Type", "application/x-www-form-urlencoded").build();
        httpClient.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build().newCall(request)
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CustomizeAddActivity.this, "编辑失败！", Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            String respText = response.body().string();
                            response.close();
                            JSONObject resp = new JSONObject(respText);
                            final String info = resp.getString("info");
                            if (resp.getInt("status") == 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, "编辑成功！", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(CustomizeAddActivity.this, info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CustomizeAddActivity.this, "编辑失败！", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wardrobe_customize_add);
        // initView needs the content view in place because it looks up every view by id.
        initView();
    }
}
