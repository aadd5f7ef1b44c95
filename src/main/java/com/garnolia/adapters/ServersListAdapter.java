/*
 * Shows available servers as clickable rows with an image and a title. setServers replaces the
 * list wholesale and redraws every row, and a tap anywhere on a row passes its
 * AvailableServerModel to the listener supplied at construction.
 */
package com.garnolia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnolia.R;
import com.garnolia.models.AvailableServerModel;

import java.util.ArrayList;
import java.util.List;

public class ServersListAdapter extends RecyclerView.Adapter<ServersListAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    private final OnServerClickListener onServerClickListener;
    /**
     * Filled only by setServers; it starts empty, so getItemCount is 0 until the first call.
     */
    private final ArrayList<AvailableServerModel> servers = new ArrayList<>();

    public ServersListAdapter(Context context, OnServerClickListener onServerClickListener) {
        this.inflater = LayoutInflater.from(context);
        this.onServerClickListener = onServerClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position indexes straight into servers, matching the size getItemCount reports.
        holder.bind(servers.get(position));
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public void setServers(List<AvailableServerModel> list) {
        servers.clear();
        servers.addAll(list);
        // Rebinds all rows, since no per-item change set is computed.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final View item;
        private final ImageView imgServer;
        private final TextView tvServerTitle;

        ViewHolder(View itemView) {
            super(itemView);
            // The whole row is kept so the click target is the entire item, not only the image or
            // title.
            this.item = itemView;
            imgServer = itemView.findViewById(R.id.imgServer);
            tvServerTitle = itemView.findViewById(R.id.tvServerTitle);
        }

        void bind(AvailableServerModel model) {
            imgServer.setImageResource(model.getResId());
            tvServerTitle.setText(model.getTitle());
            // Set in each bind so reused rows report the model they currently display.
            item.setOnClickListener(v -> onServerClickListener.onServerClick(model));
        }
    }

    public interface OnServerClickListener {
        void onServerClick(AvailableServerModel server);
    }
}
