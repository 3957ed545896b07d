package com.zenraro.radio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.NativeAd;
import com.zenraro.radio.kurdish.R;

import java.util.ArrayList;

/**
 * Shows stations as grid items (viewMode 0) or list rows (viewMode 1) in day or night colours
 * (nightMode 0 or 1), with the playing station (pref station_url) marked, and a row for each
 * native ad.
 */
public class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_STATION = 0;
    private static final int TYPE_AD = 1;
    private Context context;
    private final ArrayList<Object> items;
    private final int viewMode;
    private final int nightMode;

    public StationAdapter(Context context, ArrayList<Object> items, int viewMode, int nightMode) {
        this.context = context;
        this.items = items;
        this.viewMode = viewMode;
        this.nightMode = nightMode;
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    /** Drops the activity this adapter was built with. */
    public void release() {
        context = null;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof NativeAd ? TYPE_AD : TYPE_STATION;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_AD ? R.layout.item_native_ad : R.layout.item_station;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof NativeAd) {
            ((TextView) holder.itemView).setText("Sponsored: " + ((NativeAd) item).getAdHeadline());
            return;
        }
        if (context == null) return;
        Station station = (Station) item;
        TextView name = holder.itemView.findViewById(R.id.txt_name);
        TextView genre = holder.itemView.findViewById(R.id.txt_genre);
        name.setText(station.favourite == 1 ? "\u2764 " + station.name : station.name);
        genre.setText(station.genre());
        genre.setVisibility(viewMode == 1 ? View.VISIBLE : View.GONE);
        boolean playing = station.link != null && station.link.equals(AppPrefs.getString(context, "station_url"));
        int background = playing ? R.color.playing : (nightMode == 1 ? R.color.night_item : R.color.day_item);
        int text = nightMode == 1 && !playing ? R.color.night_text : R.color.day_text;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, background));
        name.setTextColor(ContextCompat.getColor(context, text));
        genre.setTextColor(ContextCompat.getColor(context, text));
    }
}
