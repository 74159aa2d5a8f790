/*
 * Lays out a form's container of controls at absolute positions and, when drawBorder is set,
 * outlines them in dark grey.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.AbsoluteLayout;

/** The view of a container of controls; draws a border around them when drawBorder is set. */
public class MyAbsoluteLayout extends AbsoluteLayout {
	public final CMyFormDlg m_myForm;
	public final CMyContainerItems m_items;
	public boolean drawBorder = false;
	final Paint borderPaint = new Paint();

	public MyAbsoluteLayout(CMyFormDlg form, CMyContainerItems items, Context context) {
		super(context);
		m_myForm = form;
		m_items = items;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.DKGRAY);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The frame is drawn after the children so it lies over them, and width - 1 and height - 1
		// keep the stroke inside the view's bounds.
		if (drawBorder)
			canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
	}
}
