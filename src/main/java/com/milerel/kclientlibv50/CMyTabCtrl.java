/*
 * Shows a tab control made of a TabLayout header and a ViewPager of pages, both held in a
 * MyAbsoluteLayout. CreateTabs loads the tab rows from the project database into m_tabs, and keeps
 * the visible ones, in order, in m_visibleTabs. CreateGraphicObject either builds the views or
 * reuses an existing view tree, then applies the stored properties to them. DestroyGraphicObject
 * saves the current selection into m_value, which the next CreateGraphicObject restores. Position
 * and size are kept per orientation in myWindowRect and tabHeaderSizes, both indexed by
 * m_myForm.m_orientation. Any value passed to PixelToTerminalUnit uses 1 for horizontal values and
 * 2 for vertical ones.
 */
package com.milerel.kclientlibv50;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import androidx.appcompat.R;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class CMyTabCtrl extends CKControl
{
	/**
	 * Non-null only between CreateGraphicObject and DestroyGraphicObject; the setters test
	 * tabLayout or layout to decide whether to touch the UI or only store the value.
	 */
	ViewPager viewPager;
	TabLayout tabLayout;
	
	/**
	 * Any BOTTOM_* value puts the header under the pager; every other value puts it on top.
	 */
	public TextAlign m_tabHeaderPos;
	/**
	 * Set only by ActivateEvents; selectEventEnabled controls whether selecting a tab raises event
	 * X6.
	 */
	boolean x1EventEnabled = true;
	boolean selectEventEnabled = true;
	boolean x18EventEnabled = true;
	MyAbsoluteLayout layout = null;
	
	/**
	 * m_tabs holds every tab in database order; the first m_nVisibleTabs entries of m_visibleTabs
	 * are the visible tabs, in the same order, so an index there equals a TabLayout position.
	 */
	public int m_nTabs = 0;
	public CMyTabCtrlTab m_tabs[] = null;
	public int m_nVisibleTabs = 0;
	public CMyTabCtrlTab[] m_visibleTabs = null;
	TabLayout.OnTabSelectedListener tabSelectedListener = null;
	/**
	 * Header height in pixels for each orientation; the pager gets the rest of the control's
	 * height.
	 */
	int tabHeaderSizes[] = new int[2];
	
	public boolean m_swipeable = true;
	/**
	 * "-2" means no value is set; an unset m_selBackgroundColor makes the selection indicator use
	 * the foreground color.
	 */
	public String m_selBackgroundColor = "-2";
	public String m_selTextColor = "-2";
	public int m_selLineThickness = 2;
	
	public CMyTabCtrl()
	{
		super();
		
		// Two rectangles, one per orientation, so each orientation keeps its own geometry.
		this.m_controlType = 16;
		this.m_plano = 0;
		this.myWindowRect = new CRect[2];
		this.myWindowRect[0] = new CRect();
		this.myWindowRect[1] = new CRect();
		this.m_controlName = "";
	}

	/**
	 * All three flags are cleared first, so only the events listed stay enabled and an empty
	 * string disables them all; tokens match case-insensitively and unknown ones are ignored.
	 */
	@Override
	public void ActivateEvents(String sEvents)
	{
		x1EventEnabled = false;
		selectEventEnabled = false;
		x18EventEnabled = false;
		
		if (sEvents.equals("")) return;
		
		CMyTokenWithDelimiters cmyTokens = new CMyTokenWithDelimiters(sEvents);
		cmyTokens.setDelimiter(CDadosCarregados.SEP_ACTION_PARAM);
		
		while (cmyTokens.hasMoreTokens())
		{
			String sEvent = cmyTokens.nextToken();
			if (sEvent.equalsIgnoreCase("X1")) x1EventEnabled = true;
			else if (sEvent.equalsIgnoreCase("X6")) selectEventEnabled = true;
			else if (sEvent.equalsIgnoreCase("X18")) x18EventEnabled = true;
		}
	}

	/**
	 * With a null currentTabControl new views are built and attached to parentView; otherwise the
	 * given view tree is reused and its adapter is pointed at this instance. Any views this
	 * control already holds are destroyed first.
	 */
	@Override 
	public boolean CreateGraphicObject(AbsoluteLayout parentView, int iControlID, Context context, View currentTabControl)
	{
		if (layout != null) DestroyGraphicObject();
		
		if (currentTabControl == null)
		{
			layout = new MyAbsoluteLayout (m_myForm, null, context);
			viewPager = new ViewPager(context);
			// The Material TabLayout needs an AppCompat-based theme, so it is given a themed
			// context.
			ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.Theme_AppCompat);
			tabLayout = new TabLayout(ctw);
			
			// Set adapter on ViewPager. This will add the tabs to the TabLayout:
			viewPager.setAdapter (new TabPagerAdapter(this));
			tabLayout.setupWithViewPager(viewPager);
			
			if (m_tabHeaderPos == TextAlign.BOTTOM_LEFT || m_tabHeaderPos == TextAlign.BOTTOM_CENTER || m_tabHeaderPos == TextAlign.BOTTOM_RIGHT)
			{
				// Example: height 400 and header 48 put the header at y 352 and give the pager a
				// height of 352 at y 0. Both views are added at index 0, so the pager ends up as
				// child 0.
				layout.addView(tabLayout, 0, new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1),m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2),0,m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2)));
				layout.addView(viewPager, 0, new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1),m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2),0,0));
			}
			else
			{
				layout.addView(tabLayout, 0, new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1),m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2),0,0));
				layout.addView(viewPager, 0, new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1),m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2),0,m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2)));
			}
		}
		else
		{
			layout = (MyAbsoluteLayout)currentTabControl;
			// The pager was added at index 0 after the header, so it comes first.
			tabLayout = (TabLayout)layout.getChildAt(1);
			viewPager = (ViewPager)layout.getChildAt(0);
			((TabPagerAdapter)viewPager.getAdapter()).setTabCtrl(this);
		}
		
		// The indicator thickness is a vertical pixel value, hence the unit argument 2.
		tabLayout.setSelectedTabIndicatorHeight(m_myForm.PixelToTerminalUnit(m_selLineThickness,2));
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		SetVisible(m_visible);
		SetBackgroundColor(m_backgroundColor);
		SetTextColor(m_foregroundColor);
		SetOpacity(m_opacity);
		SetBorder(m_border);
		
		// Create the tabs:
		int iTab = 0;
		for (int i=0; i < m_nTabs; i++)
		{
			m_tabs[i].CreateGraphicObjects(m_myForm, context);
			if (m_tabs[i].m_visible) tabLayout.getTabAt(iTab++).setCustomView(m_tabs[i].GetHeaderUIElement());
		}
		
		// Reselects the tab saved by DestroyGraphicObject (GetValue's 0-based index); SetValue takes it 1-based.
		SetValue(CUtil.StringToInt(m_value) + 1);
		// Called after the tabs exist, because SetEnabled walks the tab strip's child views.
		SetEnabled(m_enabled);

		viewPager.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // Returning true consumes the touch and blocks swiping: a swipeable control lets
	            // touches through only while enabled, and a non-swipeable one always blocks them.
	            return m_swipeable ? !m_enabled : true;
	        }
	    });
		
		// Selected text color and the X6 event:
		tabSelectedListener = null;
		// The listener is needed only to recolor selected text or raise X6, so it is skipped when
		// neither applies.
		if ((selectEventEnabled || !m_selTextColor.equals("-2")) && tabLayout != null)
		{
			tabSelectedListener = (new TabLayout.OnTabSelectedListener() {
			
				@Override
				public void onTabUnselected(TabLayout.Tab arg0)
				{
				}
			
				@Override
				public void onTabSelected(TabLayout.Tab arg0)
				{
					// Tab text is recolored only when the selected color is set and differs from
					// the normal foreground color.
					if (!m_selTextColor.equals("-2") && !m_selTextColor.equals(m_foregroundColor))
					{
						for (int i=0; i < m_nTabs; i++)
						{
							m_tabs[i].UpdateTextColor();
						}
					}
					
					if (selectEventEnabled)
					{
						CEventRunner r = new CEventRunner(new Handler(),m_myForm);
						r.RunEvent(m_myForm.m_pageNumber, m_controlBDKey, "X6");
					}
				}
			
				@Override
				public void onTabReselected(TabLayout.Tab arg0)
				{
				}
			});
			
			tabLayout.addOnTabSelectedListener(tabSelectedListener);
		}
		
		// A reused view tree is not added to parentView again and keeps its id.
		if (currentTabControl == null)
		{
			this.setId(iControlID);
			
			parentView.addView(GetTopLevelUIElement(), iControlID, new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight(),2), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getLeft(), 1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getTop(), 2)));
		}
		
		// Applies the current orientation's geometry to the new or reused views.
		HandleRotation();
		
		return true;
	}

	/**
	 * Loads the top-level tabs (PTDPAR = 0) ordered by PTDORD, and reads visibility, background
	 * color, title and image from columns 2 to 5. If the query fails, a message is shown and the
	 * arrays keep their previous contents.
	 */
	public void CreateTabs()
	{
		// Read all first-level tabs:
		String sSql = "Select PTDWDT, PTDWD2, PTDVSB, PTDBCR, PTDTXT, PTDIMG From " + m_myForm.m_dbPrefix + "MFPTD Where PTDIDC = " + CUtil.IntToString(m_controlBDKey) + " And PTDPAR = 0 Order By PTDORD Asc";
		CDataBaseRecordset rs = new CDataBaseRecordset(CDadosCarregados.m_dbcProject);
		if (rs.Execute(sSql))
		{
			m_nTabs = rs.GetRecordCount();
			
			m_tabs = new CMyTabCtrlTab[m_nTabs];
			m_visibleTabs = new CMyTabCtrlTab [m_nTabs];
			rs.MoveFirst();
			
			m_nVisibleTabs = 0;
			int iTab = 0;
			while (!rs.IsEOF())
			{
				// The 1-based tab number is the parent key for loading the items placed on that
				// tab.
				CMyTabCtrlTab tab = new CMyTabCtrlTab(this, createTabItems(iTab + 1));
				tab.m_tabIndex = iTab;
				tab.m_visible = (CUtil.StringToInt(rs.GetFieldValueString(2)) != 0);
				tab.m_backgroundColor = CUtil.StringToColor(rs.GetFieldValueString(3), m_myForm.m_dbPrefix);
				tab.m_title = rs.GetFieldValueString(4);
				tab.m_image = rs.GetFieldValueString(5);
				m_tabs[iTab] = tab;
				if (tab.m_visible) m_visibleTabs[m_nVisibleTabs++] = tab;
				
				rs.MoveNext();
				iTab++;
			}
		}
		else CUtil.MessageBox("Error", "Error reading the sections from the scroll area!", m_myForm, m_myForm.m_activity);
		
		// Runs on both the success and the error path.
		rs.FreeMemory();
	}
	
	@Override
	public boolean DestroyGraphicObject()
	{
		// Must run before tabLayout is cleared, because GetValue reads the live selection only
		// while the views exist.
		m_value = GetValue();
		
		if (layout != null)
		{
			// Remove all callbacks ...
			viewPager.setOnTouchListener(null);
			if (tabSelectedListener != null) tabLayout.removeOnTabSelectedListener(tabSelectedListener);
		}
		
		// Destroy all tabs (and its children):
		for (int i=0; i < m_nTabs; i++)
		{
			m_tabs[i].DestroyGraphicObjects();
		}
		layout = null;
		viewPager = null;
		tabLayout = null;
		tabSelectedListener = null;
		
		return true;
	}
	
	@Override
	public int GetCount()
	{
		return 0;
	}

	@Override
	public String GetCaption()
	{
		return m_caption;
	}
	
	/**
	 * Turns the selected TabLayout position into an index among all tabs. Example: tabs A
	 * (visible), B (hidden), C (visible), with position 1 selected, give m_visibleTabs[1] = C and
	 * return 2. Returns -1 when there are no views or no visible tabs.
	 */
	public int GetCurSel()
	{
		final IntP index = new IntP(-1);
		
		if (m_nVisibleTabs > 0 && tabLayout != null)
		{
			CUtil.RunInUIThread(true, m_myForm.m_activity, new MyRunnable(){
				public void MyRun()
				{
					// The position is read on the UI thread, and index.value is returned right
					// after the call.
					index.value = tabLayout.getSelectedTabPosition();
					index.value = m_visibleTabs[index.value].m_tabIndex;
				}});
		}
		
		return index.value;
	}

	@Override
	public int GetHeight()
	{
		return myWindowRect[m_myForm.m_orientation].getHeight();
	}
	
	@Override
	public View GetTopLevelUIElement()
	{
		return layout;
	}

	@Override
	public String GetValue()
	{
		// A 0-based index string while the views exist; otherwise the value stored last.
		if (tabLayout != null) return CUtil.IntToString(GetCurSel());
		return m_value;
	}

	@Override
	public int GetWidth()
	{
		return myWindowRect[m_myForm.m_orientation].getWidth();
	}

	@Override
	public int GetX()
	{
		return myWindowRect[m_myForm.m_orientation].getX();
	}

	@Override
	public int GetY()
	{
		return myWindowRect[m_myForm.m_orientation].getY();
	}

	@Override
	public void HandleRotation()
	{
		if (layout != null)
		{
			// Resize the control:
			layout.setLayoutParams(new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight(),2), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getX(), 1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getY(),2)));
			// Same placement rules as in CreateGraphicObject, using the sizes of the current
			// orientation.
			if (m_tabHeaderPos == TextAlign.BOTTOM_LEFT || m_tabHeaderPos == TextAlign.BOTTOM_CENTER || m_tabHeaderPos == TextAlign.BOTTOM_RIGHT)
			{
				tabLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2), 0, m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2)));
				viewPager.setLayoutParams(new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2), 0, 0));
			}
			else
			{
				tabLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2), 0, 0));
				viewPager.setLayoutParams(new AbsoluteLayout.LayoutParams(m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getWidth(),1), m_myForm.PixelToTerminalUnit(myWindowRect[m_myForm.m_orientation].getHeight() - tabHeaderSizes[m_myForm.m_orientation],2), 0, m_myForm.PixelToTerminalUnit(tabHeaderSizes[m_myForm.m_orientation],2)));
			}
			
			for (int i=0; i < m_nTabs; i++)
			{
				m_tabs[i].HandleRotation();
			}
			this.updateBorderPadding();
		}
	}
	
	@Override
	public void SetBackgroundColor(String sBGColor)
	{
		m_backgroundColor = sBGColor;
		if (layout != null)
		{
			layout.setBackgroundColor(CUtil.StringToColor(sBGColor, m_myForm.m_dbPrefix));
		}
	}
	
	@Override
	public void SetBorder(BorderType border)
	{
		m_border = border;
		if (layout != null)
		{
			// The border is drawn by the layout; updateBorderPadding keeps the content clear of
			// it.
			layout.drawBorder = (m_border == BorderType.STANDARD);
			layout.invalidate();
		}
		this.updateBorderPadding();
	}

	@Override
	public void SetCaption(String caption)
	{
		m_caption = caption;
	}

	@Override
	public void SetEnabled(boolean enabled)
	{
		m_enabled = enabled;
		if (tabLayout != null)
		{
			// Child 0 of the TabLayout is taken as the strip that holds one view per tab; making
			// each one unclickable blocks header taps, and swipes are handled by the touch
			// listener.
			LinearLayout l = (LinearLayout)tabLayout.getChildAt(0);
			if (l != null)
			{
				l.setEnabled(enabled);
				for (int i=0; i < l.getChildCount(); i++)
				{
					l.getChildAt(i).setClickable(enabled);
				}
			}
		}
	}

	@Override
	public void SetFocus()
	{
	}

	@Override
	public void SetHeight(int iHeight)
	{
		// In orientation 1 with rotation mode 2, incoming values are scaled before being stored;
		// only the current orientation's rectangle changes.
		if (m_myForm.m_orientation == 1 && CDadosCarregados.m_rotationMode == 2)
		{
			iHeight = (int)m_myForm.ScaleY(iHeight);
		}
		
		myWindowRect[m_myForm.m_orientation].setHeight (iHeight);
		HandleRotation();
	}

	public void SetTabBackgroundColor (int tabNumber, String sRGB)
	{
		// The tab number is 1-based; numbers out of range are ignored.
		tabNumber--;
		if (tabNumber >= 0 && tabNumber < m_nTabs) m_tabs[tabNumber].setBackgroundColor(CUtil.StringToColor(sRGB, m_myForm.m_dbPrefix));
	}
	
	public void SetTabImage (int tabNumber, String sImageName)
	{
		tabNumber--;
		if (tabNumber >= 0 && tabNumber < m_nTabs) m_tabs[tabNumber].SetImage(sImageName);
	}
	
	public void SetTabTitle (int tabNumber, String sTitle)
	{
		tabNumber--;
		if (tabNumber >= 0 && tabNumber < m_nTabs) m_tabs[tabNumber].SetTitle(sTitle);
	}
	
	public void SetTabVisible (int tabNumber, boolean visible)
	{
		tabNumber--;
		// Does nothing unless the visibility actually changes.
		if (tabNumber >= 0 && tabNumber < m_nTabs && m_tabs[tabNumber].m_visible != visible)
		{
			m_tabs[tabNumber].m_visible = visible;
			
			// Rebuild the array of visible tabs.
			m_nVisibleTabs = 0;
			for (int i=0; i < m_nTabs; i++)
			{
				if (m_tabs[i].m_visible)
					m_visibleTabs[m_nVisibleTabs++] = m_tabs[i];
			}
			
			// Refresh the tab control:
			if (viewPager != null)
			{
				((TabPagerAdapter)viewPager.getAdapter()).notifyDataSetChanged();
				for (int i=0; i < m_nVisibleTabs; i++)
				{
					// Visible positions shift when a tab is shown or hidden, so every header view
					// is assigned again.
					tabLayout.getTabAt(i).setCustomView(m_visibleTabs[i].GetHeaderUIElement());
				}
			}
		}
	}
	
	@Override
	public void SetTextAlignment(TextAlign textAlign)
	{
		m_textAlignment = textAlign;
	}
	
	@Override
	public void SetTextColor(String foregroundColor)
	{
		m_foregroundColor = foregroundColor;
		if (tabLayout != null)
		{
			// The indicator uses the selected color when one is set, otherwise the foreground
			// color.
			if (m_selBackgroundColor.equals("-2")) tabLayout.setSelectedTabIndicatorColor(CUtil.StringToForegroundColor(m_foregroundColor, m_myForm.m_dbPrefix));
			else tabLayout.setSelectedTabIndicatorColor(CUtil.StringToForegroundColor(m_selBackgroundColor, m_myForm.m_dbPrefix));
			
			for (int i=0; i < m_nTabs; i++)
			{
				m_tabs[i].UpdateTextColor();
			}
		}
	}

	@Override
	public void SetValue(String sValue)
	{
		// Only stores the value; selecting a tab goes through SetValue(int).
		m_value = sValue;
	}

	@Override
	public void SetWidth(int iWidth)
	{
		if (m_myForm.m_orientation == 1 && CDadosCarregados.m_rotationMode == 2)
		{
			iWidth = (int)m_myForm.ScaleX(iWidth);
		}
		myWindowRect[m_myForm.m_orientation].setWidth(iWidth);
		HandleRotation();
	}

	@Override
	public void SetX(int iX)
	{
		if (m_myForm.m_orientation == 1 && CDadosCarregados.m_rotationMode == 2)
		{
			iX = (int)m_myForm.ScaleX(iX);
		}
		
		myWindowRect[m_myForm.m_orientation].setX(iX);
		if (layout != null)
		{
			// Only the x of the existing layout params changes, so the size stays as it is.
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
			lp.x = m_myForm.PixelToTerminalUnit(iX,1);
			layout.setLayoutParams(lp);
		}
	}

	@Override
	public void SetY(int iY)
	{
		if (m_myForm.m_orientation == 1 && CDadosCarregados.m_rotationMode == 2)
		{
			iY = (int)m_myForm.ScaleY(iY);
		}
		
		myWindowRect[m_myForm.m_orientation].setY (iY);
		if (layout != null)
		{
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)layout.getLayoutParams();
			lp.y = m_myForm.PixelToTerminalUnit(iY,2);
			layout.setLayoutParams(lp);
		}
	}
	
	@Override
	public void UpdateFont()
	{
		for (int i=0; i < m_nTabs; i++)
		{
			m_tabs[i].UpdateFont();
		}
	}
	
	/**
	 * Loads the items whose parent is the given 1-based tab number of this control.
	 */
	CMyContainerItems createTabItems(int iParentControl)
	{
		CMyContainerItems items = new CMyContainerItems();
		items.m_parentControl = this;
		items.LoadItems(m_myForm, m_controlBDKey, iParentControl, false, null, null);
		return items;
	}
	
	@Override
	public void setId(int iControlID)
	{
		m_viewID = iControlID;
		// layout must already exist; CreateGraphicObject calls this only after building it.
		layout.setId(m_viewID);
	}
	
	void updateBorderPadding()
	{
		if (layout != null)
		{
			// Two pixels on the left, right and bottom leave room for the standard border.
			if (m_border == BorderType.STANDARD) layout.setPadding(2,0,2,2);
			else layout.setPadding(0,0,0,0);
		}
	}
	
	@Override
	public void setVisibility(boolean visible)
	{
		// INVISIBLE keeps the control's space in the parent layout.
		if (layout != null) layout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The value is 1-based, and values below 1 select the first tab; a hidden or out-of-range
	 * target leaves the selection unchanged. m_value stores the number as passed.
	 */
	public void SetValue(int iValue)
	{
		m_value = CUtil.IntToString(iValue);
		if (tabLayout != null)
		{
			iValue--;
			if (iValue < 0) iValue = 0;
			
			if (iValue >= 0 && iValue < m_nTabs && m_tabs[iValue].m_visible)
			{
				// Discount all invisible tabs:
				int iTab = -1;
				// Counts the visible tabs up to the target. Example: with A visible, B hidden and
				// C visible, SetValue(3) gives iValue 2 and two visible tabs, so iTab is 1.
				for (int i=0; i <= iValue; i++)
				{
					if (m_tabs[i].m_visible) iTab++;
				}
				
				tabLayout.getTabAt(iTab).select();
			}
		}
	}
}
