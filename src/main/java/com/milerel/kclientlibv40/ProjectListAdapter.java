/*
 * Backs a project list by pairing each name with the icon URI at the same index. getView ignores
 * convertView and inflates a new row on every call. It then sets the name and the icon, and
 * getItem returns the name. iconUris must be at least as long as names.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eticadata.StockCount.R;

public class ProjectListAdapter extends ArrayAdapter {
    private final Context context;
    private final String[] iconUris;
    private final String[] names;
    
    @Override
    public Object getItem(int position) {
        return(getName(position));
    }

    public ProjectListAdapter(Context context,String[] iconUris,String[] names) {
        // Passing names here makes the adapter's count equal names.length.
        super(context,R.layout.projectlistitem,names);
        this.context=context;
        this.iconUris = iconUris;
        this.names = names;
    }
    
    @Override
    public View getView(int position,View convertView,ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView=inflater.inflate(R.layout.projectlistitem,parent,false);
        TextView textView = (TextView) rowView.findViewById(R.id.projectNameTextView);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.projectIconImageView);
        textView.setText(names[position]);
        
        // Fall back to the default icon when no icon URI is given
        String iconUri = iconUris[position];
        // An empty string selects the bundled launcher icon. Entries must be non-null, because
        // length() is called on them.
        if(iconUri.length() != 0) {
            imageView.setImageURI(Uri.parse(iconUri));
        } else {
            imageView.setImageResource(R.drawable.ic_launcher_k);
        }
        return rowView;
    }
    
    public String getName(int position) {
        return(names[position]);
    }
}
