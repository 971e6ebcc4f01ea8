/*
 * Shows goods in a two-column staggered grid, with a four-column grid of category titles above it.
 * Both lists arrive as JSON arrays over HTTP through OkHttp. onViewCreated builds both lists and
 * requests the titles. The titles response marks one category, chosen at random, as selected and
 * loads its first page. Tapping a title clears the grid and loads page 1 of that category, and
 * scrolling to the end asks for the next page. loadState, pageNo, totalCount and favoritesId are
 * shared by the scroll listener, the network callbacks and the failure handler, and the callbacks
 * post their view changes through handler.
 */
package com.belrenex.wardrobe.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belrenex.wardrobe.MainApplication;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.FaxianAdapter;
import com.belrenex.wardrobe.adapter.FavoritesTitleAdapter;
import com.belrenex.wardrobe.utils.AppUtils;
import com.belrenex.wardrobe.view.EndlessScrollListener;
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

public class FaxianFragment extends Fragment {
    private RecyclerView titleRecyclerView,goodsRecyclerView;
    private FaxianAdapter goodsAdapter;
    private FavoritesTitleAdapter typeAdapter;
    private ProgressBar progressBar;
    /**
     * goodsArray is replaced by each parsed page, and typeArray by each parsed title list. A title
     * tap reads typeArray by position, while the item click listeners use the array the adapter
     * hands them.
     */
    private JSONArray goodsArray = new JSONArray(),typeArray = new JSONArray();
    private Handler handler = new Handler();
    private Button nextPageButton;
    private LinearLayout errorLayout,loadMoreLayout;
    /**
     * loadState is 0 when idle, 1 while a page request runs and 2 once every page is loaded, and
     * the footer is given the same value. totalCount stays 100 and pageSize only enters the end
     * check, so page 5 is the last one asked for.
     */
    private int loadState = 0,totalCount=100,pageNo=1,pageSize=20;
    /**
     * The category whose pages are shown. loadGoods sets it, and each callback compares its own id
     * with it to decide whether it still applies.
     */
    private long favoritesId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_faxian,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews looks views up in the activity's whole view tree, not in this fragment's view,
        // so these ids must be unique there.
        initViews();
    }

    public void initViews(){
        loadMoreLayout = getActivity().findViewById(R.id.moreFaxianLayout);
        nextPageButton = getActivity().findViewById(R.id.nextPageBtn);
        errorLayout = getActivity().findViewById(R.id.errorLinearLayout);
        progressBar = getActivity().findViewById(R.id.faxianProgressBar);
        goodsRecyclerView = getActivity().findViewById(R.id.faxianRecyclerview);
        goodsRecyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(View view) {
                super.onLoadMore(view);
                // Stops a second request while one is running. loadState returns to 0 once the page
                // has been parsed or has failed.
                if(loadState==1){//正在加载中
                    Log.i("fliao","loading，please wait...");
                    return;
                }
                // Example: at pageNo 4, 4*20=80 is below 100, so pageNo becomes 5 and page 5 is
                // requested. The next call finds 5*20=100 >= 100 and marks the end.
                if((pageNo * pageSize)>=totalCount){//============全部加载
                    loadState=2;
                    Log.i("fliao","has load all data...");
                }else{
                    Log.i("fliao","now begin loading...");
                    loadState=1;//开始加载
                    pageNo++;
                    loadGoods(favoritesId,pageNo);
                }
                // The footer shows 1 while loading or 2 at the end. A call made during loading
                // returned above and leaves the footer as it was.
                goodsAdapter.footerHolder.setLoadState(loadState);
            }
        });
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        goodsRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        goodsRecyclerView.setItemAnimator(new DefaultItemAnimator());        //设置增加或删除条目的动画
        goodsRecyclerView.addItemDecoration(new SpaceItemDecoration(10));
        // The adapter is built over the array held at this moment. Later pages reach it through
        // addItems and setItems, not through the field.
        goodsAdapter = new FaxianAdapter(getActivity(),goodsArray);
        goodsRecyclerView.setAdapter(goodsAdapter);
        goodsAdapter.setOnItemClickListener(new FaxianAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position,JSONArray goodsArray) {
                try {
                    // The item's clickUrl opens in ShowTbUrlActivity under the extra click_url. A
                    // missing key raises JSONException, which is only printed.
                    String clickUrl = goodsArray.getJSONObject(position).getString("clickUrl");
                    Intent intent = new Intent();
                    intent.putExtra("click_url",clickUrl);
                    intent.setClass(getActivity(), ShowTbUrlActivity.class);        //打开详情
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position,JSONArray goodsArray) {
                try {
                    // The long press shares the item's link as plain text.
                    AppUtils.shareText(getActivity(),"请使用浏览器打开链接查看商品详情： "+goodsArray.getJSONObject(position).getString("clickUrl"));        //分享给其他好友
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A tap restarts from the title list, so the category shown may change, because loadTitles
        // picks one at random.
        errorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTitles();        //获取分类
            }
        });
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag must already hold a string, or equals on a null tag throws.
                if(nextPageButton.getTag().equals("next")){
                    nextPageButton.setTag("up");
                    nextPageButton.setText("上一页");
                }else{
                    nextPageButton.setText("下一页");
                    nextPageButton.setTag("next");
                }
            }
        });

        // initTitleList ends by calling loadTitles, so the first network request starts here.
        initTitleList();

    }

    /**
     * Records the category and page first, so that callbacks of older requests can tell they are
     * stale. It then shows the progress bar and enqueues a GET for that page.
     */
    public void loadGoods(long favoritesId,final int pageNo){
        this.favoritesId = favoritesId;
        this.pageNo = pageNo;
        Log.i("fliao","开始加载淘宝数据");
        progressBar.setVisibility(View.VISIBLE);
        String requestUrl = "http://service.example:65505/fliao_web/tbGoods/getTBGoodsList?pageNo="+pageNo+"&favorites_id="+favoritesId;
        OkHttpClient client = ((MainApplication)getActivity().getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url(requestUrl).build();
        // newBuilder gives a client sharing the application client's pool and settings, and only
        // this copy gets the 15000 ms read timeout.
        client = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
        // Shows the error layout; a failed page of the category shown is asked for again by the next scroll.
        final Runnable pageFailed = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                // A failure for another category leaves the shared paging state alone. Example:
                // page 3 fails, so pageNo drops to 2 and loadState to 0, and the next scroll
                // increments pageNo back to 3.
                if(favoritesId==FaxianFragment.this.favoritesId){
                    loadState = 0;
                    FaxianFragment.this.pageNo = pageNo - 1;
                    if(goodsAdapter.footerHolder!=null) goodsAdapter.footerHolder.setLoadState(loadState);
                }
            }
        };
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("fliao",e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After the fragment is detached getActivity() gives no context for the
                        // toast, so the callback does nothing.
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(),"连接服务器失败！",Toast.LENGTH_LONG).show();
                        pageFailed.run();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status arrives here. Only a body that does not parse as a JSON array
                // counts as a failure.
                String result = response.body().string();
                response.close();
                Log.i("fliao","onResponse");
                try {
                    final JSONArray array = new JSONArray(result);
                    goodsArray = array;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A late page of a category no longer shown is dropped.
                            if(favoritesId!=FaxianFragment.this.favoritesId) return;
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.GONE);
                            // addItems appends the page to the list. A title tap and loadTitles
                            // clear the list first, so page 1 always starts empty.
                            goodsAdapter.addItems(array);
                            Log.i("fliao","onResponse: "+array.length());
                            loadState = 0;
                            goodsAdapter.footerHolder.setLoadState(loadState);
                            // Only a fresh category scrolls back to the top; later pages keep the
                            // scroll position.
                            if(pageNo==1){//============加载第一页，滚动到顶部
                                goodsRecyclerView.scrollToPosition(0);
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e("fliao",e.getLocalizedMessage());
                    // A parse failure runs the same handling as a network failure, but shows no
                    // toast.
                    handler.post(pageFailed);
                }
            }
        });
    }

    public void initTitleList(){
        titleRecyclerView = getActivity().findViewById(R.id.faxianTitleRecyclerview);
        // The titles are laid out four to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        titleRecyclerView.setLayoutManager(layoutManager);
        titleRecyclerView.setItemAnimator(new DefaultItemAnimator());        //设置增加或删除条目的动画
        titleRecyclerView.addItemDecoration(new SpaceItemDecoration(5));
        typeAdapter = new FavoritesTitleAdapter(getActivity(),typeArray);
        titleRecyclerView.setAdapter(typeAdapter);
        typeAdapter.setOnItemClickListener(new FavoritesTitleAdapter.OnTitleClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // Resets the footer to idle before the list of the new category is cleared.
                    goodsAdapter.footerHolder.setLoadState(0);
                    // typeArray is the same array last given to typeAdapter.setData, so position
                    // indexes the title that was tapped.
                    long favoritesId = typeArray.getJSONObject(position).getLong("favorites_id");
                    goodsAdapter.setItems(new JSONArray());
                    loadGoods(favoritesId,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        loadTitles();
    }

    public void loadTitles(){
        Log.i("fliao", "get tb title");
        OkHttpClient client = ((MainApplication)getActivity().getApplication()).getOkHttpClient();
        Request request = new Request.Builder().url("http://service.example:65505/fliao_web/tbGoods/getTBGoodsTypeList").build();
        client = client.newBuilder().readTimeout(15000,  TimeUnit.MILLISECONDS).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("fliao",e.getLocalizedMessage());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        Toast.makeText(getActivity(),"连接服务器失败！",Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        // Hides loadMoreLayout on failure; a successful title load shows it again.
                        loadMoreLayout.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                response.close();
                Log.i("fliao","tb title onResponse");
                try {
                    final JSONArray titles = new JSONArray(result);
                    typeArray = titles;
                    // Math.random() lies in [0,1), so the index runs from 0 to length-1; for
                    // example 8 titles and 0.6 give index 4. An empty list gives index 0,
                    // getJSONObject then throws JSONException and the error layout is shown.
                    int favoritesIndex = (int)(Math.random()*titles.length());
                    final long typeFavoritesId = titles.getJSONObject(favoritesIndex).getLong("favorites_id");
                    // Marks the chosen object with selected=true before the array is handed to
                    // typeAdapter.
                    titles.getJSONObject(favoritesIndex).put("selected",true);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            // The footer exists only once the list has been laid out.
                            if(goodsAdapter.footerHolder!=null) goodsAdapter.footerHolder.setLoadState(0);
                            loadMoreLayout.setVisibility(View.VISIBLE);
                            typeAdapter.setData(titles);
                            // A retry after a failed page starts the list afresh, as a category tap does.
                            goodsAdapter.setItems(new JSONArray());
                            loadGoods(typeFavoritesId,1);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    public LinearLayout getLoadMoreLayout() {
        return loadMoreLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the hosting activity handles orientation changes itself and is not
        // recreated. A new manager is set in each case, four columns in landscape and two in
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//切换为横屏
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
            goodsRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//切换为竖屏
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            goodsRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        }
    }
}
