/*
 * Binds clothing items from a JSONArray into a RecyclerView, each row showing a Glide image with a
 * placeholder, the item's "name", a star when "like" is 1 and a checkbox shown only in selection
 * mode. A checkbox tap writes "box" as 1 or 0 back into that item's JSONObject, counts every item
 * whose "box" is 1 and reports the count to the host activity, which is cast to
 * CommonWardrobeListActivity. Clicks and long-clicks go to a CommonItemListener by the row's
 * current layout position, and long-clicks are swallowed in selection mode. setItems turns
 * selection mode off, while setItemsAndSelection sets it explicitly.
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
import com.belrenex.wardrobe.activity.CommonWardrobeListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonWardrobeAdapter extends RecyclerView.Adapter{

    private CommonItemListener listener;
    private Activity activity;
    private JSONArray items;
    /**
     * Built once with the placeholder drawable that Glide shows until each image arrives.
     */
    RequestOptions requestOptions;
    /**
     * While true, checkboxes are visible and long-clicks are consumed without reaching the
     * listener.
     */
    boolean selectionMode = false;

    public CommonWardrobeAdapter(Activity activity, JSONArray items) {
        this.activity = activity;
        this.items = items;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout.
        return createHolder( parent,  viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CommonViewHolder) holder,  position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * 接口CommonItemListener是代码中的一个自定义接口
     */
    public interface CommonItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }


    public CommonViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.common_wardrobe_list_recycle_item, parent, false);
        return new CommonViewHolder(view);
    }


    public void bindItem(final CommonViewHolder holder, int position) {
        try {
            // The item is captured by the checkbox listener below, so a tap writes into this exact
            // JSONObject, which stays inside items.
            final JSONObject item = items.getJSONObject(position);
            Glide.with(this.activity)
                    .load(item.getString("image"))
                    .thumbnail(0.2f)
                    .apply(requestOptions)
                    .into(holder.imageView);

            // get(...).toString() accepts any JSON type, so a number name shows as its digits and
            // a JSON null shows as "null".
            holder.nameView.setText(item.get("name").toString());
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // "like" is required: if it is missing, getInt throws and the checkbox state and its
            // listener are not set for this row.
            holder.starView.setVisibility(item.getInt("like") == 1 ? View.VISIBLE : View.GONE);
            // On a recycled holder, setChecked still fires the listener left by the previous bind;
            // its isPressed check stops it from writing, but it recounts and reports again.
            if (item.has("box") && item.getInt("box") == 1) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isPressed tells a user tap from the programmatic setChecked above, so only
                    // taps change "box".
                    if(buttonView.isPressed()) {
                        int value = isChecked ? 1 : 0;
                        try {
                            item.put("box",value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The total is recounted over the whole array rather than adjusted by one.
                    // Example: boxes 1, 0, 1 and one item with no "box" key give 2, because that
                    // item's getInt throws, is printed and is skipped.
                    int count = 0 ;
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            if (items.getJSONObject(i).getInt("box") == 1) {
                                count++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ((CommonWardrobeListActivity) activity).updateSelectedCount(count);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //给listitem设置点击事件
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time because the bind-time position goes stale
                    // once rows move.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true still consumes the press, so no click follows a long-press in
                    // selection mode.
                    if(selectionMode) // 如果是批量模式不响应长按事件
                        return true;
                    int position = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, position);
                    return true;
                }
            });
        }
    }

    class CommonViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView imageView;
        CheckBox checkBox;
        ImageView starView;

        public CommonViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.commonWName);
            imageView = view.findViewById(R.id.commonWImage);
            checkBox = view.findViewById(R.id.commonBox);
            starView = view.findViewById(R.id.commonStar);
        }
    }

    public void setItemListener(CommonItemListener listener) {
        this.listener = listener;
    }

    public void setItems(JSONArray items) {
        // A fresh array always starts outside selection mode, with checkboxes hidden.
        this.selectionMode = false;
        this.items = items;
        this.notifyDataSetChanged();
    }
    public void setItemsAndSelection(JSONArray items,boolean selectionMode) {
        // Both are set before the notify so every rebound row uses the new mode.
        this.selectionMode = selectionMode;
        this.items = items;
        this.notifyDataSetChanged();
    }
}
