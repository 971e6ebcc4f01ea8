/*
 * Lists user-made wardrobes from a JSONArray in a RecyclerView, each row showing the wardrobe's
 * name, item count, creation time with a "创建时间：" label and description with a "衣橱描述：" label.
 * Binding reads the keys wardrobeName, wardrobeCount, createTime and wardrobeDesc from the object
 * at the row's index. Clicks and long-clicks are forwarded to a CustomizeItemListener using the
 * holder's current layout position. The listener must be set before rows are bound to reach them,
 * and setItems swaps the array and rebinds every row.
 */
package com.belrenex.wardrobe.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeWardrobeAdapter extends RecyclerView.Adapter{

    private CustomizeItemListener listener;
    private Activity activity;
    /**
     * Holds the caller's array itself; a row's index is its index in this array.
     */
    private JSONArray items;
    RequestOptions requestOptions;

    public CustomizeWardrobeAdapter(Activity activity, JSONArray items) {
        this.activity = activity;
        this.items = items;
        requestOptions = new RequestOptions();
        requestOptions.placeholder(R.drawable.placeholder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row uses the customize_wardrobe_list_recycle_item layout.
        return createHolder( parent,  viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CustomizeViewHolder) holder,  position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * 接口CustomizeItemListener是代码中的一个自定义接口
     */
    public interface CustomizeItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }


    public CustomizeViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = activity.getLayoutInflater().inflate(R.layout.customize_wardrobe_list_recycle_item, parent, false);
        return new CustomizeViewHolder(view);
    }


    public void bindItem(final CustomizeViewHolder holder, int position) {
        try {
            final JSONObject jsonObject = items.getJSONObject(position);
            // get throws JSONException on a missing key; it is caught below, so text views after
            // the failing key keep whatever a recycled row showed.
            holder.nameView.setText(jsonObject.get("wardrobeName").toString());
            // The count is shown as stored, so a number 3 and a string "3" both show as 3.
            holder.countView.setText(jsonObject.get("wardrobeCount").toString());
            holder.timeView.setText("创建时间："+jsonObject.get("createTime").toString());
            // A null, blank or whitespace-only description shows 暂无; a missing key throws before
            // this test is reached.
            String desc = (JSONObject.NULL.equals(jsonObject.get("wardrobeDesc"))
                    || jsonObject.getString("wardrobeDesc").trim().length() <= 0 ) ? "暂无"
                    : jsonObject.getString("wardrobeDesc");
            // A description of "  " shows "衣橱描述：暂无", and other values show as stored.
            holder.descView.setText("衣橱描述："+desc );

        } catch (JSONException e) {
            e.printStackTrace();
        }


        //给listitem设置点击事件
        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than taken from the bind call, so
                    // it stays right after rows move.
                    int position = holder.getLayoutPosition();
                    listener.onItemClick(holder.itemView, position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = holder.getLayoutPosition();
                    listener.onItemLongClick(holder.itemView, position);
                    // Returning true consumes the long-press, so no ordinary click fires after it.
                    return true;
                }
            });
        }
    }
    /**
     * 衣橱数据
     */
    class CustomizeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView descView;
        TextView countView;
        TextView timeView;

        ImageView imageView;
        /**
         * Looks up every child view once per holder, so binding does no view lookups.
         */
        public CustomizeViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.customizeWName);
            descView = view.findViewById(R.id.customizeWDesc);
            countView = view.findViewById(R.id.customizeWCount);
            timeView = view.findViewById(R.id.customizeWTime);
            imageView = view.findViewById(R.id.customizeWImage);
        }
    }

    public void setItemListener(CustomizeItemListener listener) {
        this.listener = listener;
    }

    public void setItems(JSONArray items) {
        // Replaces rather than appends; notifyDataSetChanged rebinds every visible row.
        this.items = items;
        this.notifyDataSetChanged();
    }
}
