/*
 * Supplies Country items to a spinner-style view: the collapsed view shows only the country's
 * image, and each drop-down row shows image, name and code string. Drop-down rows cache their
 * child views in a ViewHolder kept as the row's tag, so reused rows skip the view lookups.
 */
package com.garnolia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnolia.R;
import com.garnolia.models.Country;

public class CountryAdapter extends ArrayAdapter<Country> {

    private LayoutInflater mLayoutInflater;

    public CountryAdapter(Context context) {
        // Resource id 0 is passed because both views are inflated here, not by ArrayAdapter; the
        // list starts empty and is filled through the inherited add methods.
        super(context, 0);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.item_country_drop, parent, false);

            holder = new ViewHolder();
            holder.mImageView = view.findViewById(R.id.image);
            holder.mNameView = view.findViewById(R.id.country_name);
            holder.mCodeView = view.findViewById(R.id.country_code);

            // The else branch reads this tag back, so a reused view that never got it would yield
            // a null holder.
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        Country country = getItem(position);

        if (country != null) {
            holder.mNameView.setText(country.getName());
            holder.mCodeView.setText(country.getCountryCodeStr());
            holder.mImageView.setImageResource(country.getResId());
        }

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;

        Country country = getItem(position);
        if (convertView == null) {
            row = mLayoutInflater.inflate(R.layout.item_country, null);
        } else {
            row = convertView;
        }

        ImageView imageView = row.findViewById(R.id.image);
        imageView.setImageResource(country.getResId());

        return row;
    }

    private static class ViewHolder {
        TextView mNameView;
        TextView mCodeView;
        ImageView mImageView;
    }
}
