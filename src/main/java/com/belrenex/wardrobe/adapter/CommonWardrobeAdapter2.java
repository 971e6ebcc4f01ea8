/*
 * Shows a list of wardrobe items from a JSONArray, one row per JSON object. Each row has a Glide
 * thumbnail, a name, a star when "like" equals 1, and a checkbox that appears only in selection
 * mode. Toggling the checkbox writes "box" (1 or 0) back into that same JSON object, recounts the
 * whole array and reports the total to the hosting MyLikeActivity. Click and long-click events go
 * to the registered OnWardrobeItemListener with the row's current layout position, and long clicks
 * are swallowed while selection mode is on. setData leaves selection mode, setDataWithSelection
 * sets it explicitly, and both redraw every row.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.activity.MyLikeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWardrobeAdapter2 extends RecyclerView.Adapter {
    private JSONArray data;
    private Activity activity;
    private OnWardrobeItemListener listener;
    RequestOptions requestOptions;
    /**
     * When true, every bound row shows its checkbox and long clicks are not forwarded. Only
     * setData and setDataWithSelection change it, and each rebinds all rows.
     */
    boolean selectionMode = false;
    public interface OnWardrobeItemListener{
        void onItemClick(View view,int position);
        void onItemLongClick(View view,int position);
    }

    public CommonWardrobeAdapter2(Activity activity,JSONArray data){
        this.activity = activity;
        this.data = data;

        //glide
        requestOptions = new RequestOptions();
        // The placeholder fills each item image until Glide finishes loading the "image" address.
        requestOptions.placeholder(R.drawable.placeholder);
    }

    class WardrobeItemHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        ImageView imageView;
        CheckBox checkBox;
        ImageView starImage;
        public WardrobeItemHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.commonWName);
            imageView = view.findViewById(R.id.commonWImage);
            checkBox = view.findViewById(R.id.commonBox);
            starImage = view.findViewById(R.id.commonStar);
        }
    }

    public WardrobeItemHolder createHolder(ViewGroup parent, int viewType){
        View root = activity.getLayoutInflater().inflate(R.layout.common_wardrobe_list_recycle_item,parent,false);
        return new WardrobeItemHolder(root);
    }

    public void bindHolder(final WardrobeItemHolder holder, final int position){
        try{
            // The checkbox listener below captures item, so a later toggle writes into the object
            // held in data at this position.
            final JSONObject item = data.getJSONObject(position);
            Glide.with(activity).load(item.getString("image")).thumbnail(0.2f).apply(requestOptions).into(holder.imageView);
            holder.nameText.setText(item.get("name").toString());
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // A missing "like", "image" or "name" key throws and jumps to the catch, which skips
            // the checkbox setup for this row.
            holder.starImage.setVisibility(item.getInt("like") == 1 ? View.VISIBLE : View.GONE);

            //checkBox
            boolean checked = false;
            // Items without a "box" key start unchecked.
            if(item.has("box")){
                checked = item.getInt("box") == 1;
            }
            if(checked){
                holder.checkBox.setChecked(true);
            }
            else {
                holder.checkBox.setChecked(false);
            }
            // On a reused holder, the setChecked calls above still fire the listener left by its
            // previous binding. The isPressed guard below keeps such programmatic changes from
            // writing "box", though the recount still runs.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //只有用户点击时才更新data
                    if(buttonView.isPressed()){
                        int value = isChecked ? 1 : 0;
                        try{
                            item.put("box",value);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                    }

                    //统计选中数量并通知MyLikeActivity
                    int selectedNum = 0;
                    // The count covers the whole array, not just visible rows. For entries with
                    // "box" values 1 and 0 and one entry lacking the key, getInt throws for the
                    // last entry, which is skipped, so selectedNum is 1.
                    for(int index = 0;index < data.length();index++){
                        try{
                            if(data.getJSONObject(index).getInt("box") == 1){
                                selectedNum++;
                            }
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    ((MyLikeActivity)activity).updateSelectionState(selectedNum);
                }
            });
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // Handlers are attached only while a listener is set, so setOnItemClickListener must be
        // called before rows are bound for them to respond.
        if(this.listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read at click time, so the listener gets the row's
                    // current position even if items have shifted since binding.
                    int pos = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView,pos);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press in selection mode, so it is neither
                    // forwarded nor followed by a click.
                    if(selectionMode){
                        return true;
                    }
                    int pos = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView,pos);
                    return true;
                }
            });
        }
    }

    public void setOnItemClickListener(OnWardrobeItemListener listener){
        this.listener = listener;
    }

    public void setData(JSONArray data){
        // Replacing the data also leaves selection mode, so checkboxes are hidden on the next
        // bind.
        this.selectionMode = false;
        this.data = data;
        notifyDataSetChanged();
    }

    public void setDataWithSelection(JSONArray data,boolean flag){
        this.selectionMode = flag;
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return data.length();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((WardrobeItemHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }


}
