/*
 * Adapts a fixed DataModel array to drawer rows, inflating the given layout on every getView call
 * without using convertView and filling an icon and a name.
 */
package com.garnolia.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnolia.R;
import com.garnolia.models.DataModel;

public class DrawerItemCustomAdapter extends ArrayAdapter<DataModel> {

    Context mContext;
    int layoutResourceId;
    DataModel data[] = null;

    public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, DataModel[] data) {

        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the constructor's context to be an Activity; any other Context type
        // throws ClassCastException here.
        View listItem = ((Activity) mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);

        ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
        TextView textViewName = listItem.findViewById(R.id.textViewName);

        DataModel drawerItem = data[position];

        // An icon of -1 means no icon, leaving whatever image the layout itself defines.
        if(drawerItem.icon != -1)
            imageViewIcon.setImageResource(drawerItem.icon);
        textViewName.setText(drawerItem.name);

        return listItem;
    }
}
