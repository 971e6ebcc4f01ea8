/*
 * Shows a growing product list in a RecyclerView. Each JSON object in data becomes a card with an
 * image, title, location, price and payment count, and one footer row always follows the last
 * item. addItems appends a page by rebuilding data from the old and new arrays and announces only
 * the inserted range, while setItems replaces everything. Callers reach the footer through
 * footerHolder to switch it between hidden, loading and no-more-data. Under a
 * StaggeredGridLayoutManager the footer spans all columns once attached, and click events pass the
 * current data array along with the position.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.view.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaxianAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts as an empty array, but the constructor replaces it with the array it is given.
     */
    private JSONArray data = new JSONArray();
    private Activity activity;
    private OnItemClickListener listener;
    RequestOptions requestOptions;
    /**
     * Set each time a footer view is created in onCreateViewHolder and null until then, so callers
     * must wait until the footer has been laid out before calling setLoadState on it.
     */
    public FooterHolder footerHolder;

    public interface OnItemClickListener{
        void onItemClick(View view,int position,JSONArray data);
        void onItemLongClick(View view,int position,JSONArray data);
    }

    public FaxianAdapter(Activity activity,JSONArray data){
        this.activity = activity;
        this.data = data;

        // The transformation built from the 16.0F radius and the corner flags is wrapped in
        // requestOptions, which every item image load applies.
        RoundedCornersTransformation transformation = new RoundedCornersTransformation(activity, 16.0F);
        transformation.setCorners(false, false, true, true);
        requestOptions = RequestOptions.bitmapTransform(transformation);
    }

    //通过拼接JSON字符串合并两个数组
    private JSONArray mergeArrays(JSONArray data,JSONArray newData){
        // Joins the JSON text of each object with commas and wraps the result in brackets. For
        // data [a, b] and newData [c], the buffer becomes "a,b" + "," + "c", which parses as [a,
        // b, c].
        StringBuffer tempBuffer = new StringBuffer();
        try{
            int len = data.length();
            for(int index =0;index < len;index++){
                // Each element is cast to JSONObject, so both arrays must hold only objects.
                JSONObject one = (JSONObject) data.get(index);
                if(index == len - 1){
                    tempBuffer.append(one.toString());
                }
                else {
                    tempBuffer.append(one.toString()).append(",");
                }
            }
            int newLength = newData.length();
            // The separating comma is added only when both sides are non-empty, so merging with an
            // empty array leaves no stray comma.
            if(data.length() > 0 && newLength > 0){
                tempBuffer.append(",");
            }
            for(int index=0;index < newLength;index++){
                JSONObject newOne = (JSONObject) newData.get(index);
                if(index == newLength - 1){
                    tempBuffer.append(newOne.toString());
                }
                else {
                    tempBuffer.append(newOne.toString()).append(",");
                }
            }
            tempBuffer.insert(0, "[").append("]");
            return new JSONArray(tempBuffer.toString());
        }
        catch (Exception e){
            // Any failure, including a non-object element, returns an empty array instead of a
            // partial merge.
            return new JSONArray();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public void addItems(JSONArray newData){
        // The old length is read before merging because it is the index where the new items begin.
        // With 20 items and 10 new ones, positions 20 to 29 are reported and the footer moves from
        // 20 to 30.
        int len = data.length();
        data = mergeArrays(data,newData);
        notifyItemRangeInserted(len,newData.length());
    }

    public void setItems(JSONArray newData){
        this.data = newData;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, which is present even with no items: an empty data gives a
        // count of 1.
        return data.length() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to data.length() is type 1 (the footer); every other position is
        // type 0 (a product card).
        if(position==data.length()){
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer holder is never bound here; its state changes only through setLoadState.
        if(holder instanceof ItemHolder){
            final ItemHolder itemHolder = (ItemHolder) holder;

            try{
                Glide.with(activity).load(data.getJSONObject(position).getString("pictUrl")).thumbnail(0.2f).apply(requestOptions).into(itemHolder.imageView);
                itemHolder.nameText.setText(data.getJSONObject(position).get("title").toString());
                itemHolder.locationText.setText(data.getJSONObject(position).get("provcity").toString());
                // The price gets a currency-sign prefix, and the volume on the next line gets a
                // text suffix after the number.
                itemHolder.priceText.setText("￥" + data.getJSONObject(position).get("zkFinalPrice").toString());
                itemHolder.volumeText.setText(data.getJSONObject(position).get("volume").toString() + "人付款");
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            if(this.listener != null){
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position and data are both read at click time, so the
                        // listener receives the current row and the current merged array after
                        // addItems.
                        int pos = itemHolder.getLayoutPosition();
                        listener.onItemClick(itemHolder.itemView,pos,data);
                    }
                });
                itemHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int pos = itemHolder.getLayoutPosition();
                        listener.onItemLongClick(itemHolder.itemView,pos,data);
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == 0){
            View root = activity.getLayoutInflater().inflate(R.layout.faxian_list_recycle_item,parent,false);
            return new ItemHolder(root);
        }
        else{
            View root = activity.getLayoutInflater().inflate(R.layout.faxian_list_recycle_footer,parent,false);
            // Each new footer holder replaces the previous reference, so footerHolder points to
            // the most recently created one.
            footerHolder = new FooterHolder(root);
            return footerHolder;
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null
                && lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            // The check runs on every attach, so the row at the footer position spans all columns
            // and a reused holder showing a product card goes back to a single column.
            p.setFullSpan(holder.getLayoutPosition() == data.length());
        }
    }

    public class FooterHolder extends RecyclerView.ViewHolder{
        LinearLayout loadingView;
        LinearLayout endView;
        public FooterHolder(View view) {
            super(view);
            loadingView = view.findViewById(R.id.faxianLoading);
            endView = view.findViewById(R.id.faxianEnd);
        }
        /**
         * Any state other than 0, 1 or 2 leaves both views as they are.
         */
        public void setLoadState(int state){  //0：显示正常状态,1：正在加载,2：显示没有更多数据
            switch (state){
                case 0:
                    loadingView.setVisibility(View.GONE);
                    endView.setVisibility(View.GONE);
                    break;
                case 1:
                    loadingView.setVisibility(View.VISIBLE);
                    endView.setVisibility(View.GONE);
                    break;
                case 2:
                    loadingView.setVisibility(View.GONE);
                    endView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        TextView locationText;
        TextView priceText;
        TextView volumeText;
        ImageView imageView;
        public ItemHolder(View view){
            super(view);
            nameText = view.findViewById(R.id.tbName);
            locationText = view.findViewById(R.id.tbLocation);
            priceText = view.findViewById(R.id.tbPrice);
            volumeText = view.findViewById(R.id.tbVolume);
            imageView = view.findViewById(R.id.tbImage);
        }
    }
}
