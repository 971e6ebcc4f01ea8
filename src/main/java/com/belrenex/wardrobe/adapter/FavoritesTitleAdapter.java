/*
 * Shows a row of favorite titles from a JSONArray. Each entry's "favorites_title" text is paired
 * with a fixed drawable chosen by position, plus a marker shown when the entry's "selected" flag
 * is true. A click first reports the position to the OnTitleClickListener, then marks that entry
 * as the only selected one in the shared array and redraws all rows. Long clicks are only
 * forwarded, and setData swaps the array and redraws.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenex.wardrobe.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FavoritesTitleAdapter extends RecyclerView.Adapter {
    private JSONArray data;
    private Activity activity;
    private OnTitleClickListener listener;
    /**
     * Drawables are matched to rows by index, so position n uses the n-th entry. data must hold no
     * more than these eight items, because an index past them throws an exception that the
     * JSONException catch below does not handle.
     */
    private final int[] imageResIds = new int[]{R.drawable.c0,R.drawable.c1,R.drawable.c2,R.drawable.c3,R.drawable.c4,R.drawable.c5,R.drawable.c6,R.drawable.c7};

    public interface OnTitleClickListener{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }

    public FavoritesTitleAdapter(Activity activity,JSONArray data){
        this.activity = activity;
        this.data = data;
    }

    class TitleHolder extends RecyclerView.ViewHolder{
        TextView titleText;
        ImageView titleImage;
        LinearLayout selectedImage;
        public TitleHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.tbTitleName);
            titleImage = view.findViewById(R.id.tbTitleImage);
            selectedImage = view.findViewById(R.id.tbTitleSelectedImage);
        }
    }

    public TitleHolder createHolder(ViewGroup parent, int viewType){
        View root = activity.getLayoutInflater().inflate(R.layout.faxian_list_title_recycle_item,parent,false);
        return new TitleHolder(root);
    }

    public void bindHolder(TitleHolder holder, int position){
        try{
            holder.titleImage.setImageResource(imageResIds[position]);
            holder.titleText.setText(data.getJSONObject(position).getString("favorites_title"));

            boolean isSelected = false;
            // Entries without "selected" are drawn unselected.
            if(data.getJSONObject(position).has("selected")){
                isSelected = data.getJSONObject(position).getBoolean("selected");
            }
            holder.selectedImage.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        // Only rows bound after a listener was set get click handlers.
        if(this.listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();
                    // The listener runs before the flags change, so it still sees the previous
                    // selection in data.
                    listener.onItemClick(holder.itemView,pos);

                    //更新选择状态
                    try{
                        // Clearing every entry before setting the clicked one keeps a single
                        // selection. Clicking position 2 of four entries leaves "selected" false
                        // at 0, 1 and 3 and true at 2, and notifyDataSetChanged then redraws every
                        // marker.
                        for(int index = 0;index < data.length();index++){
                            data.getJSONObject(index).put("selected",false);
                        }
                        data.getJSONObject(pos).put("selected",true);
                        notifyDataSetChanged();
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView,pos);
                    return true;
                }
            });
        }

    }

    public void setOnItemClickListener(OnTitleClickListener listener){
        this.listener = listener;
    }

    public void setData(JSONArray data){
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TitleHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }


}
