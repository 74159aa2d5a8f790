/*
 * Renders spinner rows from the FormScreen's items array instead of the constructor's objects. The
 * closed spinner and the drop-down share buildView, and the closed view drops vertical padding.
 * Each row is single-line, ellipsized and styled with the screen's colour, typeface and scaled
 * font size. getCount follows screen.itemCount, plus one blank trailing row when addEmptyItem is
 * set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eticadata.StockCount.R;

public class SpinnerTextAdapter extends ArrayAdapter<String> {
    
    FormScreen screen;

	public SpinnerTextAdapter(FormScreen pfs,Context context,int textViewResourceId,String[] objects) {
		super(context,textViewResourceId,objects);
		screen = pfs;
	}
	
	@Override
	public View getDropDownView(int position,View convertView,ViewGroup parent) {
		return buildView(position,convertView,parent,false);
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent) {
		return buildView(position,convertView,parent,true);
	}

	public View buildView(int position,View convertView,ViewGroup parent,boolean inSpinner) {
		View view = convertView;
		if (view==null) {
            // Inflating with a null parent means the layout root's XML layout params are not
            // applied.
            view = screen.activity.getLayoutInflater().inflate(R.layout.spinner_item,null);
		}
		TextView tv = (TextView)view.findViewById(R.id.spinnerItem_Text);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		if (inSpinner) {
			tv.setPadding(tv.getPaddingLeft(),0,tv.getPaddingRight(),0);
		}
		try {
			// The extra trailing entry is shown blank
			if (screen.addEmptyItem) {
				// For example, itemCount 3 gives a count of 4. Position 3 is the blank row, and
				// positions 0–2 read items.
				if (position==screen.itemCount) {
					tv.setText("");
				} else {
					tv.setText(screen.items[position]);
				}
			} else {
				tv.setText(screen.items[position]);
			}
		} catch (Exception whatever) {
			tv.setText("");
		}
		tv.setTextColor(CUtil.toColor(screen.textColor));
		tv.setTypeface(screen.typeface,screen.typefaceStyle);
		tv.setTextSize(CDadosCarregados.textSizeUnit,screen.activity.scaleFontSize(screen.fontSizes[screen.activity.fontSizeIndex]));
		return (view);
	}

	@Override
	public int getCount() {
		// Must stay in step with the blank-row check in buildView.
		if (screen.addEmptyItem) {
			return(screen.itemCount + 1);
		}
		return(screen.itemCount);
	}
}
