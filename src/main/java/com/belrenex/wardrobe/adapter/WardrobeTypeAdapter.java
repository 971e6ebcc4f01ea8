/*
 * Shows wardrobe categories from a list of maps, one icon and title per row. Each map supplies an
 * "icon" drawable resource id and a "title". Clicks and long clicks forward the row's current
 * layout position to OnTypeClickListener, and setTypes swaps the list and redraws every row.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrenex.wardrobe.R;

import java.util.List;
import java.util.Map;

public class WardrobeTypeAdapter extends RecyclerView.Adapter {
    private Activity activity;
    private List<Map<String,Object>> types;
    private OnTypeClickListener listener;

    public interface OnTypeClickListener{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }

    public WardrobeTypeAdapter(Activity activity,List<Map<String,Object>> types){
        this.activity = activity;
        this.types = types;
    }

    class TypeHolder extends RecyclerView.ViewHolder{
        ImageView iconImage;
        TextView titleText;
        public TypeHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.wardrobeTypeText);
            iconImage = view.findViewById(R.id.wardrobeTypeImage);
        }
    }

    public TypeHolder createHolder(ViewGroup parent, int viewType){
        View root = activity.getLayoutInflater().inflate(R.layout.wardrobe_list_recycle_item,parent,false);
        return new TypeHolder(root);
    }

    public void bindHolder(TypeHolder holder,int position){
        // "icon" must be an Integer so the cast can unbox it. "title" is shown through toString,
        // so any non-null value type works.
        holder.iconImage.setImageResource((int)types.get(position).get("icon"));
        holder.titleText.setText(types.get(position).get("title").toString());

        // Only rows bound after setOnItemClickListener get handlers.
        if(this.listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it follows later inserts and removals.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView,pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView,pos);
                    // Because the long press is not consumed, the click listener can also run
                    // after release.
                    return false;
                }
            });
        }
    }

    public void setOnItemClickListener(OnTypeClickListener listener){
        this.listener = listener;
    }

    public void setTypes(List<Map<String,Object>> types){
        this.types = types;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TypeHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }


}
