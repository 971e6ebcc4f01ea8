/*
 * Feeds a list widget from a JSONArray of objects, one row per object showing its "time" text,
 * "description" text and an image loaded by Glide. Each row view is inflated once, its child views
 * are cached in a holder kept in the view's tag, and later rows reuse both. setItems swaps the
 * whole array and asks the list to redraw every row.
 */
package com.belrenex.wardrobe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belrenex.wardrobe.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdListAdapter extends BaseAdapter {

    /**
     * Used both to inflate row layouts and as the Glide request context.
     */
    private Context context;
    private JSONArray items;

    public CdListAdapter(Context context,JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the array reference rather than merging into it; notifyDataSetChanged makes the
     * list call getCount and getView again.
     */
    public void setItems(JSONArray items){
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position is caught and printed, and null is returned instead of
        // throwing.
        try {
            return items.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it does not follow an object when setItems changes the
        // order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 将列表项显示的控件封装到一个CdViewHolder类中（ViewHolder模式）
        CdViewHolder holder;
        // convertView is null only when the list has no recycled row to offer.
        if (convertView == null) {    // 第一次加载的时候将控件初始化
            convertView = View.inflate(context, R.layout.cd_list_item, null);  // 加载类布局
            holder = new CdViewHolder();
            holder.descView = convertView.findViewById(R.id.cdItemDesc);
            holder.timeView = convertView.findViewById(R.id.cdTime);
            holder.imageView = convertView.findViewById(R.id.cdImage);
            convertView.setTag(holder);    // 为View绑定一个封装好的ViewHolder对象
        } else {
            holder = (CdViewHolder) convertView.getTag();    // 从View中取出ViewHolder
        }
        // A missing "time", "description" or "image" key throws and is only printed; text set
        // before the failure is updated while later views keep what the recycled row showed
        // before.
        try {
            final JSONObject jsonObject = items.getJSONObject(position);
            holder.timeView.setText(jsonObject.getString("time"));
            holder.descView.setText(jsonObject.getString("description"));

            // thumbnail(0.2f) first shows the same image at a fifth of the size while the full one
            // loads.
            Glide.with(this.context)
                    .load(jsonObject.getString("image"))
                    .thumbnail(0.2f)
                    .into(holder.imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    //封装列表项控件ViewHolder类
    static class CdViewHolder {
        TextView timeView;
        TextView descView;
        ImageView imageView;
    }
}
