/*
 * Binds the station list to RecyclerView rows built from item_radio_station. Each row shows the
 * name and a heart image chosen from RadioManager's liked set. A tap on the heart flips that
 * station's like, and a tap on the row goes to the listener. The adapter only reads the list it is
 * given.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager_;
import hu.welvirel.onlineradioapplication.model.RadioStation;

import java.util.List;

/**
 * A row a station: its name, and a heart that likes or unlikes it.
 */
public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(RadioStation item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageButton like;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.radioName);
            like = view.findViewById(R.id.radioLike);
        }
    }

    private final RadioManager radioManager;
    private List<RadioStation> dataset;
    private OnItemClickListener onItemClickListener;

    public RadioListAdapter(Context context, List<RadioStation> dataset) {
        // The singleton RadioManager, the same instance that @Bean fields elsewhere receive.
        this.radioManager = RadioManager_.getInstance_(context);
        this.dataset = dataset;
    }

    /**
     * Replaces only the list reference; the caller must notify the adapter before the rows change
     * on screen.
     */
    public void setDataset(List<RadioStation> dataset) {
        this.dataset = dataset;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radio_station, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RadioStation station = dataset.get(position);
        // Read once per bind. The click below flips this captured value, so until the row is
        // rebound a second tap sends the same value again.
        boolean liked = radioManager.isLiked(station);
        holder.name.setText(station.getR_name());
        holder.like.setImageResource(liked ? R.drawable.sziv_full : R.drawable.sziv);
        holder.like.setOnClickListener(v -> radioManager.setLiked(station, !liked));
        // A row tap with no listener set throws, so setOnItemClickListener has to run before rows
        // are clickable.
        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(station));
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }
}
