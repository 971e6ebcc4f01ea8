/*
 * Adapts a list of future-weather JSON objects for an AdapterView, one row per entry. Each row
 * shows the date, the day and night temperatures, and day and night icons that Glide loads from an
 * address built from each period's "img" value. Rows are reused through convertView, and a
 * WeatherViewHolder stored as the view's tag means view lookups happen only when a row is first
 * inflated. setItems replaces the list and asks the attached view to redraw.
 */
package com.belrenex.wardrobe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.belrenex.wardrobe.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherAdapter extends BaseAdapter {
    private Context context;
    private List<JSONObject> items;
    RequestOptions requestOptions;
    public WeatherAdapter(Context context, List<JSONObject> items){
        this.context = context;
        this.items = items;

        requestOptions = new RequestOptions().error(R.drawable.star);
    }

    public void setItems(List<JSONObject> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches the same item only while the list order
        // stays unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeatherViewHolder holder;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // views are looked up once.
        if (convertView==null) {
            convertView=View.inflate(context, R.layout.future_weather_item, null);
            holder=new WeatherViewHolder();
            holder.timeText =convertView.findViewById(R.id.futureWTime);
            holder.dayWeatherText=convertView.findViewById(R.id.futureWeatherDay);
            holder.nightWeatherText =convertView.findViewById(R.id.futureWeatherNight);
            holder.dayImage = convertView.findViewById(R.id.dayImage);
            holder.nightImage = convertView.findViewById(R.id.nightImage);
            convertView.setTag(holder);
        }
        else {
            holder=(WeatherViewHolder) convertView.getTag();
        }

        JSONObject item = items.get(position);
        // A missing key stops filling the row; a reused row is cleared first, so the views left
        // stay empty instead of showing the previous item's content.
        holder.timeText.setText("");
        holder.dayWeatherText.setText("");
        holder.nightWeatherText.setText("");
        Glide.with(context).clear(holder.dayImage);
        Glide.with(context).clear(holder.nightImage);
        try{
            holder.timeText.setText(item.getString("date"));
            // Each temperature comes from the nested path day.weather.temperature (or
            // night.weather.temperature) and is shown with a label and a degree sign, so "25"
            // appears as the day label followed by 25℃.
            holder.dayWeatherText.setText("白天：" + item.getJSONObject("day").getJSONObject("weather").getString("temperature") + "℃");
            holder.nightWeatherText.setText("晚间：" + item.getJSONObject("night").getJSONObject("weather").getString("temperature") + "℃");
            // The icon address is formed by inserting the "img" string between a fixed prefix and
            // ".png".
            Glide.with(context).load("http://image.nmc.cn/assets/img/w/40x40/4/"+item.getJSONObject("day").getJSONObject("weather").getString("img")+".png").thumbnail(0.2f).into(holder.dayImage);
            Glide.with(context).load("http://image.nmc.cn/assets/img/w/40x40/4/"+item.getJSONObject("night").getJSONObject("weather").getString("img")+".png").thumbnail(0.2f).into(holder.nightImage);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return convertView;
    }
    /**
     * Holds the five views of one row so that a reused row skips findViewById.
     */
    static class WeatherViewHolder{
        TextView timeText;
        TextView dayWeatherText;
        TextView nightWeatherText;
        ImageView dayImage;
        ImageView nightImage;
    }
}
