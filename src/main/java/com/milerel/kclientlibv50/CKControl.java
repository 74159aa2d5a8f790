package com.milerel.kclientlibv50;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * A control of a form page. Geometry and font size are kept per orientation (index
 * m_myForm.m_orientation), in the project's design units; colours are the project's colour
 * strings ("-2": none set).
 */
public abstract class CKControl {
	public int m_controlType = 0;
	public int m_plano = 0;
	public String m_controlName = "";
	/** The control's key in the project database. */
	public int m_controlBDKey = 0;
	public int m_viewID = 0;
	public CMyFormDlg m_myForm = null;
	/** The container that holds the control. */
	public CMyContainerItems m_myContainer = null;
	public CRect myWindowRect[] = null;
	public String m_value = "";
	public String m_caption = "";
	public boolean m_visible = true;
	public boolean m_enabled = true;
	public String m_backgroundColor = "-2";
	public String m_foregroundColor = "-2";
	/** Percent: 100 is opaque. */
	public int m_opacity = 100;
	public BorderType m_border = BorderType.NONE;
	public TextAlign m_textAlignment = TextAlign.TOP_LEFT;
	/** A font family, or a font file among the project's resources; "" for the default. */
	public String m_font = "";
	public int m_fontSize[] = { 12, 12 };
	/** 1 bold, 2 italic, 4 underline. */
	public int m_fontProperties = 0;

	public abstract void ActivateEvents(String sEvents);

	public abstract boolean CreateGraphicObject(AbsoluteLayout parentView, int iControlID, Context context, View currentControl);

	public abstract boolean DestroyGraphicObject();

	public abstract int GetCount();

	public abstract String GetCaption();

	public abstract int GetHeight();

	public abstract View GetTopLevelUIElement();

	public abstract String GetValue();

	public abstract int GetWidth();

	public abstract int GetX();

	public abstract int GetY();

	public abstract void HandleRotation();

	public abstract void SetBackgroundColor(String sBGColor);

	public abstract void SetBorder(BorderType border);

	public abstract void SetCaption(String caption);

	public abstract void SetEnabled(boolean enabled);

	public abstract void SetFocus();

	public abstract void SetHeight(int iHeight);

	public abstract void SetTextAlignment(TextAlign textAlign);

	public abstract void SetTextColor(String foregroundColor);

	public abstract void SetValue(String sValue);

	public abstract void SetWidth(int iWidth);

	public abstract void SetX(int iX);

	public abstract void SetY(int iY);

	public abstract void UpdateFont();

	public abstract void setId(int iControlID);

	public abstract void setVisibility(boolean visible);

	public void SetVisible(boolean visible) {
		m_visible = visible;
		setVisibility(visible);
	}

	public void SetOpacity(int opacity) {
		m_opacity = opacity;
		if (GetTopLevelUIElement() != null)
			GetTopLevelUIElement().setAlpha(opacity / 100f);
	}
}
