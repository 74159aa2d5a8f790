/*
 * A Switch styled with the app's thumb and track drawables. It can outline its bounds with a
 * stroked rectangle when bordered is set.
 */
package com.milerel.kclientlibv40;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Switch;

import com.eticadata.StockCount.R;

public class BorderedSwitch extends Switch {
    
    Paint borderPaint = new Paint();
    boolean bordered = false;
    
    public BorderedSwitch(Context context) {
        super(context);
        
        borderPaint.setStyle(Paint.Style.STROKE);
        setThumbResource(R.drawable.switch_thumb);
        setTrackResource(R.drawable.switch_bg);
        setThumbTextPadding(5);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if(bordered) {
            // The one-pixel inset keeps the stroke inside the view. Drawing before super lets the
            // switch paint over it.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
        }
        super.onDraw(canvas);
    }

}
