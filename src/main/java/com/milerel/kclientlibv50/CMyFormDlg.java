package com.milerel.kclientlibv50;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * A form: one page of the project, shown in an activity. Its controls' views are created with it.
 * The app that shows the form receives the controls' events by overriding RunEvent, and hands
 * on orientation changes to HandleRotation.
 */
public class CMyFormDlg extends ContextWrapper {
	public Activity m_activity;
	public String m_dbPrefix;
	public int m_pageNumber;
	/** The project's resource folder. */
	public String resourceContext;
	/** 0 portrait, 1 landscape: the index of every per-orientation value. */
	public int m_orientation = 0;
	public boolean eventsBlocked = false;
	public CMyContainerItems m_items = new CMyContainerItems();
	public MyAbsoluteLayout m_layout = null;
	/** The app's list editor, set before Show(): a touch on a tab's page repositions its list. */
	public CListEditor listEditor = null;

	public CMyFormDlg(Activity activity, String dbPrefix, int pageNumber, String resourceContext) {
		super(activity);
		m_activity = activity;
		m_dbPrefix = dbPrefix;
		m_pageNumber = pageNumber;
		this.resourceContext = resourceContext;
	}

	/** Loads the page's controls from the project database and shows them in the activity. */
	public void Show() {
		m_orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
		m_layout = new MyAbsoluteLayout(this, m_items, this);
		m_items.LoadItems(this, 0, 0, true, m_layout, listEditor);
		m_activity.setContentView(m_layout);
	}

	/** Lays the controls out for the new orientation. */
	public void HandleRotation(Configuration newConfig) {
		m_orientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
		m_items.updateLayout();
	}

	/** A control's event, run on the UI thread; the app that shows the form overrides it. */
	public void RunEvent(int pageNumber, int controlKey, String event) {
	}

	/** Design units (1/160 inch) to the device's pixels along the x (1) or y (2) axis. */
	public int PixelToTerminalUnit(int value, int axis) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return Math.round(value * (axis == 1 ? metrics.xdpi : metrics.ydpi) / 160f);
	}

	/** Rotation mode 2: a portrait x or width stretched to the landscape screen. */
	public double ScaleX(int value) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (double) value * Math.max(metrics.widthPixels, metrics.heightPixels) / Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** Rotation mode 2: a portrait y or height shrunk to the landscape screen. */
	public double ScaleY(int value) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (double) value * Math.min(metrics.widthPixels, metrics.heightPixels) / Math.max(metrics.widthPixels, metrics.heightPixels);
	}
}
