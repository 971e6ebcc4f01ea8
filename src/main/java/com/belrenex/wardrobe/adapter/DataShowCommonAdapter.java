/*
 * Shows clothing items from a JSONArray in a RecyclerView with an image and a caption whose
 * content depends on displayType: price, formatted time or wear count. Each row also shows a star
 * when "like" is 1 and a checkbox that is visible only in selection mode. A checkbox tap writes
 * "box" 1 or 0 into the item's JSONObject, counts every item whose "box" is 1 and reports that
 * number to the host activity, which is cast to CommonWardrobeListActivity. Clicks and long-clicks
 * are forwarded to a DataItemListener by current layout position, and long-clicks are swallowed in
 * selection mode.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataShowCommonAdapter extends RecyclerView.Adapter{

    private DataItemListener listener;
    private Activity activity;
    /**
     * Holds the caller's array itself, so the "box" writes below change the caller's objects.
     */
    private JSONArray items;
    RequestOptions requestOptions;
    /**
     * Package-visible; setItems always sets it back to false.
     */
    boolean selectionMode = false;// 是否为选择模式

    /**
     * Formats in the device's default time zone, one formatter shared by every row.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Any value other than 1, 2 or 3 leaves titleView with whatever text it already had.
     */
    int displayType = 0 ; // 1显示价格 2显示时间 3显示穿着次数

    /**
     * displayType is fixed for the adapter's life; no method here changes it.
     */
    public DataShowCommonAdapter(Activity activity, JSONArray items, int displayType) {
        this.activity = activity;
        this.items = items;
        this.displayType = displayType;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder( parent,  viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is a DataViewHolder because createHolder builds only that type.
        bindItem((DataViewHolder) holder,  position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * 接口DataItemListener是代码中的一个自定义接口
     */
    public interface DataItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }


    public DataViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = activity.getLayoutInflater().inflate(R.layout.data_show_comon_recycle_item, parent, false);
        return new DataViewHolder(view);
    }


    public void bindItem(final DataViewHolder holder, int position) {
        try {
            final JSONObject item = items.getJSONObject(position);
            Glide.with(this.activity)
                    .load(item.getString("image"))
                    .thumbnail(0.2f)
                    .apply(requestOptions)
                    .into(holder.imageView);

            // Examples: price 59.9 shows "¥59.9", and frequency 3 shows "3 次".
            if(displayType == 1) {
                holder.titleView.setText("¥" + item.get("price").toString());
            } else if(displayType == 2) {
                // toString then parseLong accepts "time" stored either as a JSON number or as a
                // numeric string of epoch milliseconds; a non-numeric value throws
                // NumberFormatException, which the JSONException catch below does not handle.
                long time = Long.parseLong(item.get("time").toString());
                holder.titleView.setText(dateFormat.format(new Date(time)));
            } else if(displayType == 3) {
                holder.titleView.setText(item.get("frequency").toString() + " 次");
            }
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            // A missing "like" throws, so the checkbox state and its listener are skipped for this
            // row.
            holder.starView.setVisibility(item.getInt("like") == 1 ? View.VISIBLE : View.GONE);
            // setChecked on a recycled holder fires the previous bind's listener; its isPressed
            // check stops a write, but it still recounts and reports.
            if (item.has("box") && item.getInt("box") == 1) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a user tap counts as pressed, so the programmatic setChecked calls
                    // above never change "box".
                    if(buttonView.isPressed()) {
                        int value = isChecked ? 1 : 0;
                        try {
                            item.put("box",value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The count is rebuilt from the whole array on every change. Example: boxes 1,
                    // 1, 0 give 2; an item with no "box" throws in getInt, is printed and is not
                    // counted.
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
                    // The position is read at click time, so it stays right after rows move.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true still consumes the press, so a long-press in selection mode
                    // triggers nothing.
                    if(selectionMode) // 如果是批量模式不响应长按事件
                        return true;
                    int position = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, position);
                    return true;
                }
            });
        }
    }

    class DataViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView imageView;
        CheckBox checkBox;
        ImageView starView;

        public DataViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.commonTjWName);
            imageView = view.findViewById(R.id.commonTjWImage);
            checkBox = view.findViewById(R.id.commonTjBox);
            starView = view.findViewById(R.id.commonTjStar);
        }
    }

    public void setItemListener(DataItemListener listener) {
        this.listener = listener;
    }

    public void setItems(JSONArray items) {
        // A new array always starts outside selection mode, with checkboxes hidden.
        this.selectionMode = false;
        this.items = items;
        this.notifyDataSetChanged();
    }
}
