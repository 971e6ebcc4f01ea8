/*
 * Shows a list of small images from a list of maps, each holding a "selectImage" value and a
 * "defaultImage" drawable resource id. Values that contain "http" are loaded with Glide, and the
 * rest show the default drawable. Clicks and long clicks report the row's current layout position
 * to OnSmallImageClickListener, and setItems replaces the list and redraws every row.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrenex.wardrobe.R;

import java.util.List;
import java.util.Map;

public class SmallImageAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<Map<String,Object>> items;
    private OnSmallImageClickListener listener;

    public interface OnSmallImageClickListener{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }

    public SmallImageAdapter(Activity activity,List<Map<String,Object>> items){
        this.activity = activity;
        this.items = items;
    }

    class SmallImageHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        public SmallImageHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.smallImage);
        }
    }

    public SmallImageHolder createHolder(ViewGroup parent, int viewType){
        View root = activity.getLayoutInflater().inflate(R.layout.small_image_list_item,parent,false);
        return new SmallImageHolder(root);
    }

    public void bindHolder(SmallImageHolder holder, int position){
        Map<String,Object> one = items.get(position);
        // Every map must hold a non-null "selectImage"; its toString form is the text tested
        // below.
        String selectImage = one.get("selectImage").toString();
        // Any value containing "http" anywhere is passed to Glide as an address. Any other value
        // shows the resource in "defaultImage" instead.
        if(selectImage.contains("http")){
            Glide.with(activity).load(selectImage).thumbnail(0.2f).into(holder.imageView);
        }
        else {
            // The "defaultImage" value must be an Integer resource id for this unboxing cast to
            // work.
            holder.imageView.setImageResource((int)one.get("defaultImage"));
        }

        // Rows bound before a listener is set get no handlers.
        if(this.listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView,pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView,pos);
                    // Returning false leaves the long press unconsumed, so releasing the finger
                    // afterwards can also trigger the click listener.
                    return false;
                }
            });
        }

    }

    public void setOnItemClickListener(OnSmallImageClickListener listener){
        this.listener = listener;
    }

    public void setItems(List<Map<String,Object>> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SmallImageHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }


}
