/*
 * Adapter that shows MyListItem rows from its own Items list, a shallow copy of the list given at
 * construction. getCount and getItem read Items, so the caller's later changes to its own list are
 * not seen. getView reuses or inflates the RowID layout and fills it from the item.
 */
package com.brivera.tgps.v2.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.settings.Settings;

import java.util.ArrayList;

/**
 * A simple ArrayAdapter that binds to MyListItem  
 */
public class MySimpleAdapter extends ArrayAdapter<MyListItem> 
{
	public Context ct;
	public int RowID;

	public ArrayList<MyListItem> Items = new ArrayList<MyListItem>(0);
  
	public MySimpleAdapter(Context context, int rowID, ArrayList<MyListItem> a) 
	{ 
		super(context, rowID);
		RowID 		= rowID;
		this.ct		= context;
		
		// With a null list the adapter starts empty.
		if( a != null )
			Items 	= new ArrayList<MyListItem>(a);
	}
  
	@Override public int 			getCount() 				{ return Items.size(); 	}
	@Override public MyListItem 	getItem(int index) 		{ return Items.get(index); 	}

	

    @Override public View getView(int position, View convertView, ViewGroup parent) 
    {
        View row = convertView;
        
        // A recycled row is refilled below, so every field is set again each time.
        if( row == null ) 
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(RowID, parent, false);
        }
        
        MyListItem Item = getItem(position);
        
        // Views missing from the row layout are skipped.
        ImageView 	Icon 	= (ImageView)row.findViewById(R.id.image);
        TextView 	Name1 	= (TextView)row.findViewById(R.id.text1);
        TextView 	Name2 	= (TextView)row.findViewById(R.id.text2);

        // A size of 0 keeps the size set in the layout.
        if( Name1 != null && Settings.Name1Size != 0 )
        	Name1.setTextSize(Settings.Name1Size);
        if( Name2 != null && Settings.Name2Size != 0 )
        	Name2.setTextSize(Settings.Name2Size);
        
        if( Name1 != null ) Name1.setText(Item.n1);
        if( Name2 != null ) Name2.setText(Item.n2);
        
        if( Icon != null )
        	Icon.setImageResource(Item.ib);
        
        return row;
    }
}
