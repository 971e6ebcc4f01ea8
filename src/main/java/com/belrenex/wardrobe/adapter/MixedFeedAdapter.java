/*
 * Drives a feed RecyclerView whose one list mixes JSONObject posts and NativeExpressADView ads,
 * followed by a single footer row that shows a loading or an all-loaded state. The position equal
 * to items.size() is always the footer (view type 1). Every other position uses one holder type
 * that shows either its post layout or an ad container. Callers add pages with appendItems, place
 * ads with insertAd and drop them with removeAd, and drive the footer through
 * footerHolder.setLoadState. Each bound ad writes its position into WardrobeFragment.adPositions,
 * and in a staggered grid the footer spans all columns.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.activity.WardrobeFragment;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MixedFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's own list, so the caller and the
     * adapter share one list.
     */
    private List<Object> items = new ArrayList<>();  // 传递数据或ad列表
    private FeedItemListener listener;
    private Activity activity;
    /**
     * Public so callers can call setLoadState; it is null until the footer row is first created.
     */
    public  FooterViewHolder footerHolder;
    RequestOptions requestOptions;

    public MixedFeedAdapter(Activity activity, List<Object> items) {
        this.activity = activity;
        this.items = items;

        requestOptions = new RequestOptions();
        // Glide shows this drawable until each post image loads.
        requestOptions.placeholder(R.drawable.clothes_p);
    }

    /**
     * Counts posts and ads only, one less than getItemCount because the footer is excluded.
     */
    public int getDataCount(){
        return this.items.size();
    }

    /**
     * 将NativeExpressADView加入数据集
     *
     * @param position 加入数据的位置
     * @param ad       要加入数据的ad
     */
    public void insertAd(int position, NativeExpressADView ad) {
        Log.i("fliao", "ads position is: " + position);

        // The position must name an existing element, so adding at the end is refused: with 10
        // elements, position 10 returns without inserting.
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (ad == null) {
            return;
        }
        // The RecyclerView is not notified here, so rows show the shift only after a later notify.
        items.add(position, ad);
    }

    public void setItemListener(FeedItemListener listener) {
        this.listener = listener;
    }

    public void appendItems(List<Object> newItems) {
        //记录最新的添加数据项的索引
        int newPositionStart = this.items.size();
        //添加新数据项到原列表
        this.items.addAll(newItems);

        // Records where this page begins, then notifyItemRangeInserted tells the view that exactly
        // this range is new. Example: 20 elements plus 10 new ones gives an insert at 20 of 10,
        // and the footer moves to 30.
        Log.i("fliao", "data size is:" + this.items.size());
        //通知新的数据项已经成功插入
        notifyItemRangeInserted(newPositionStart, newItems.size());
    }

    /**
     * 移除一个NativeExpressADView其实是一个广告View
     *
     * @param position 要移除数据的位置
     */
    public void removeAd(int position, NativeExpressADView ad) {
        // Removal is by position only. The range-changed call then rebinds every remaining row, so
        // each ad binding rewrites its new position into adPositions.
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(0, this.items.size());
    }

    /**
     * 接口FeedItemListener是代码中的一个自定义接口
     */
    public interface FeedItemListener {
        void onItemClick(View view, int position, List<Object> items);

        void onItemLongClick(View view, int position, List<Object> items);
    }

    @Override
    public int getItemCount() {
        // Example: 5 elements give 6 rows with the footer at index 5, and an empty list still
        // shows the footer.
        return items.size() + 1; // + 1 for footer
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last element is the footer, so its type follows the list
        // size.
        if (position == items.size()) {
            return 1; // footer
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any holder that is not a NormalItemViewHolder is the footer, since only two types are
        // created.
        if (holder instanceof NormalItemViewHolder) {
            final NormalItemViewHolder normalHolder = (NormalItemViewHolder) holder;
            try {
                if (items.get(position) instanceof NativeExpressADView) {
                    // 如果是原生模板广告

                    final NativeExpressADView ad = (NativeExpressADView) items.get(position);
                    normalHolder.normalLayout.setVisibility(View.GONE);
                    normalHolder.adLayout.setVisibility(View.VISIBLE);
                    // This is written on every bind, so the map follows the ad when earlier rows
                    // are added or removed.
                    WardrobeFragment.adPositions.put(ad, position);
                    // The container already holds this ad, so nothing is re-added or re-rendered.
                    if (normalHolder.adLayout.getChildCount() > 0
                            && normalHolder.adLayout.getChildAt(0) == ad) {
                        return;
                    }

                    // A recycled container may still hold a different ad, which is cleared first.
                    if (normalHolder.adLayout.getChildCount() > 0) {
                        normalHolder.adLayout.removeAllViews();
                    }

                    // 先从原来的父布局中移除广告View
                    if (ad.getParent() != null) {
                        ((ViewGroup) ad.getParent()).removeView(ad);
                    }
                    // render runs only after the ad has a parent in this row.
                    normalHolder.adLayout.addView(ad);
                    ad.render();
                    // Ad binding returns before the listener wiring below, so it never sets item
                    // listeners.
                    return;

                } else {
                    // 如果是普通Item，则为普通item赋值
                    normalHolder.normalLayout.setVisibility(View.VISIBLE);
                    normalHolder.adLayout.setVisibility(View.GONE);
                    // 对于普通的item则为普通item赋值
                    final JSONObject jsonObject = (JSONObject) items.get(position);
                    normalHolder.titleView.setText(jsonObject.getString("title"));
                    // Only the content is trimmed; the title and time are shown as stored.
                    normalHolder.contentView.setText(jsonObject.getString("content").trim());
                    normalHolder.timeView.setText(jsonObject.getString("time"));

                    Glide.with(this.activity)
                            .load(jsonObject.getString("image"))
                            .thumbnail(0.2f)
                            .apply(requestOptions)
                            .into(normalHolder.imageView);
                }

                //给listitem设置点击事件
                if (this.listener != null) {
                    normalHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position includes ads and is read at click time, and the whole
                            // list is passed so the listener can look the element up at that
                            // index.
                            int position = normalHolder.getLayoutPosition();
                            listener.onItemClick(normalHolder.itemView, position, items);
                        }
                    });

                    normalHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int position = normalHolder.getLayoutPosition();
                            listener.onItemLongClick(normalHolder.itemView, position, items);
                            // Returning false leaves the long-press unconsumed, so a click can
                            // still follow when the finger lifts.
                            return false;
                        }
                    });
                }
            }  catch (Exception e) {
                // Any failure, such as a missing key, is only printed, and views set before it
                // keep their new values.
                e.printStackTrace();
            }
        } else {
            // A footer holder made earlier can come back from the pool: the bound one is the one shown.
            footerHolder = (FooterViewHolder) holder;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View type 0 covers both posts and ads; which one is shown is decided during binding.
        if (viewType == 0) {
            view = activity.getLayoutInflater().inflate(R.layout.cd_info_list_item, parent, false);
            return new NormalItemViewHolder(view);
        }
        view = activity.getLayoutInflater().inflate(R.layout.faxian_list_recycle_footer, parent, false);
        // The footer holder is kept so callers can drive setLoadState (and again when bound).
        footerHolder = new FooterViewHolder(view);
        return footerHolder;
    }

    class NormalItemViewHolder extends RecyclerView.ViewHolder {
        LinearLayout normalLayout;
        FrameLayout adLayout;
        TextView titleView;
        TextView timeView;
        TextView contentView;
        ImageView imageView;

        public NormalItemViewHolder(View view) {
            super(view);
            normalLayout = view.findViewById(R.id.normalDataLinearLayout);
            adLayout = view.findViewById(R.id.adDataLayout);
            //info item的控件初始化
            titleView = view.findViewById(R.id.cdInfoTitle);
            timeView = view.findViewById(R.id.cdInfoTime);
            contentView = view.findViewById(R.id.cdInfoContent);
            imageView = view.findViewById(R.id.cdInfoImage);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout loadingLayout;
        LinearLayout endLayout;
        public FooterViewHolder(View itemView) {
            super(itemView);
            loadingLayout = itemView.findViewById(R.id.faxianLoading);
            endLayout = itemView.findViewById(R.id.faxianEnd);
        }
        /**
         * 0 hides both layouts, 1 shows the loading layout and 2 shows the end layout; any other
         * value changes nothing.
         */
        public void setLoadState(int state){
            switch(state){
                case 0: // 加载完成
                    loadingLayout.setVisibility(View.GONE);
                    endLayout.setVisibility(View.GONE);
                    break;
                case 1: // 加载中
                    loadingLayout.setVisibility(View.VISIBLE);
                    endLayout.setVisibility(View.GONE);
                    break;
                case 2: // 已全部加载
                    loadingLayout.setVisibility(View.GONE);
                    endLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Only a StaggeredGridLayoutManager gives these LayoutParams; under other managers nothing
        // is changed.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(holder.getLayoutPosition() == this.items.size());
        }
    }
}
