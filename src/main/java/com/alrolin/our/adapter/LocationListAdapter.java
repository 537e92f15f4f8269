/*
 * Turns each LocationObject in the list into a row with its country name and, when a matching
 * drawable exists, a flag. getView inflates a new row on every call rather than reusing
 * convertView. It also casts the context to Activity, so the adapter must be built with an
 * Activity. The list passed in is held both by ArrayAdapter and by the adapter's own field, which
 * getView reads by position.
 */
package com.alrolin.our.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrolin.our.models.LocationObject;
import com.alrolin.rose.R;

import java.util.ArrayList;

public class LocationListAdapter extends ArrayAdapter<LocationObject> {

    private Context _context = null;
    private int _layoutResourceId = 0;
    private ArrayList<LocationObject> _locationInfoview = null;

    public LocationListAdapter(@NonNull Context context, int resource, ArrayList<LocationObject> locationObjectArrayList) {
        super(context, resource, locationObjectArrayList);
        _layoutResourceId = resource;
        _context = context;
        _locationInfoview = locationObjectArrayList;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View singleRowView;
        int resourceId = 0;

        singleRowView = ((Activity)_context).getLayoutInflater().inflate(_layoutResourceId,parent,false);
        locationInfoViewHolder locationInfoViewholder = new locationInfoViewHolder();
        locationInfoViewholder.countryFlag    =  singleRowView.findViewById(R.id.img_country_flag);
        locationInfoViewholder.countyName   =  singleRowView.findViewById(R.id.txt_country_name);
        singleRowView.setTag(locationInfoViewholder);

        LocationObject locationInfoview = _locationInfoview.get(position);

        //set country Name
        locationInfoViewholder.countyName.setText(locationInfoview.countryName);

        // Names whose drawable does not match the lowercased name are mapped by hand; both
        // spellings of the United Kingdom share uk.
        if(locationInfoview.countryName.equals("United States"))
        {
            resourceId =  _context.getResources().getIdentifier("unitedstates", "drawable", _context.getPackageName());
        }
        else if(locationInfoview.countryName.equals("South Africa"))
        {
            resourceId =  _context.getResources().getIdentifier("southafrica", "drawable", _context.getPackageName());
        }
        else if(locationInfoview.countryName.equals("U.K.") || locationInfoview.countryName.equals("United Kingdom"))
        {
            resourceId =  _context.getResources().getIdentifier("uk", "drawable", _context.getPackageName());
        }
        else
        {
           //need to be lower case of country name
            resourceId =  _context.getResources().getIdentifier(locationInfoview.countryName.toLowerCase(), "drawable", _context.getPackageName());
        }

        // getIdentifier returns 0 when no drawable matches, which leaves the row's image as the
        // layout defines it.
        if(resourceId!=0)
        {
            locationInfoViewholder.countryFlag.setImageResource(resourceId);
        }

        return singleRowView;
    }

    static class locationInfoViewHolder
    {
        ImageView countryFlag;
        TextView countyName;
    }
}
