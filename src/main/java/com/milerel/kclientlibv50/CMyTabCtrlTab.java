package com.milerel.kclientlibv50;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CMyTabCtrlTab {
	public CMyTabCtrl m_parent=null;
	public int m_tabIndex=0;
	public boolean m_visible=true;
	public int m_backgroundColor=0;
	public String m_title="";
	public String m_image="";
	public CMyContainerItems m_tabItems=null;
	public MyAbsoluteLayout m_uiContainer=null;
	private LinearLayout headerLayout=null;
	private TextView titleView=null;
	private ImageView imageView=null;
	private double titleRatio=1.0,imageRatio=1.0;

	public CMyTabCtrlTab(CMyTabCtrl parent,CMyContainerItems container){
		m_parent=parent;
		m_tabItems=container;
	}

	public void CreateGraphicObjects(final CMyFormDlg form,Context context){
		m_uiContainer=new MyAbsoluteLayout(form,m_tabItems,context);	//Create tab container UI element.
		m_uiContainer.setClickable(false);
		m_uiContainer.setBackgroundColor(m_backgroundColor);	//Apply background color to tab container.
		m_uiContainer.setVisibility(m_visible?View.VISIBLE:View.GONE);	//Sets visible state of tab.
		// Events run against the parent control's form, not the form passed in.
		final CMyFormDlg parentForm=m_parent.m_myForm;

		headerLayout=new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.VERTICAL);	//Stack image over title.
		// Must come after headerLayout is created, because rebuildHeader ignores a null layout.
		rebuildHeader();

		if(m_uiContainer!=null){
			if(m_parent.m_myContainer.listEditor!=null){
				m_uiContainer.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v,MotionEvent event) {
						// Checked again because listEditor can be cleared after this listener was
						// registered.
						if(m_parent.m_myContainer.listEditor!=null)
							if((event.getActionMasked()==MotionEvent.ACTION_DOWN)||(event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN))	//Only react to down actions.
								m_parent.m_myContainer.listEditor.PositionList(m_parent.m_myContainer,false);	//Reposition the container's list.
						return false;	//Return false to allow the onClickListener event to fire.
					}
				});
			}
			if(m_parent.x1EventEnabled)
				m_uiContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	//Launch X1 event when the tab is clicked on.
						if(!parentForm.eventsBlocked){
							CEventRunner runner=new CEventRunner(new Handler(),parentForm);	//Create event runner.
							runner.RunEvent(parentForm.m_pageNumber,m_parent.m_controlBDKey,"X1");
						}
					}
				});
			if(m_parent.x18EventEnabled)
				m_uiContainer.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {	//Launch X18 event when the tab is long-clicked on.
						if(!parentForm.eventsBlocked){
							CEventRunner runner=new CEventRunner(new Handler(),parentForm);	//Create event runner.
							runner.RunEvent(parentForm.m_pageNumber,m_parent.m_controlBDKey,"X18");
						}
						// Returning true consumes the long click so the click listener does not
						// also fire.
						return true;
					}
				});
		}

		// Child items are created after the listeners are attached to the container they are
		// placed in.
		m_tabItems.createGraphicObjects(m_uiContainer);	//Create child items inside the tab.
	}

	public void DestroyGraphicObjects(){
		// Listeners are cleared under the same flags that attached them.
		if(m_uiContainer!=null){
			if(m_parent.m_myContainer.listEditor!=null)
				m_uiContainer.setOnTouchListener(null);
			if(m_parent.x1EventEnabled)
				m_uiContainer.setOnClickListener(null);
			if(m_parent.x18EventEnabled)
				m_uiContainer.setOnLongClickListener(null);
		}

		m_tabItems.destroyGraphicObjects();	//Destroy the objects in the tab container.
		m_uiContainer=null;	//Release tab container UI element.
		headerLayout=null;	//Release header UI element.
		imageView=null;	//Release image UI element.
		titleView=null;	//Release title UI element.
	}

	public void SetWidth(int size){
		//Do nothing.
	}

	public void SetHeight(int size){
		//Do nothing.
	}

	/**
	 * If no title view exists yet, the header is rebuilt so that a title added to an image-only
	 * tab gets its own view and the heights are re-split.
	 */
	public void SetTitle(String title){
		m_title=title;
		if(titleView!=null)
			titleView.setText(m_title);
		else
			rebuildHeader();
	}

	/**
	 * An existing image view is reloaded in place. Otherwise the header is rebuilt so the new
	 * image gets a view and the heights are re-split.
	 */
	public void SetImage(String image){
		m_image=image;
		if(imageView!=null){
			String path=KResourceManager.resolvePath(m_image,m_parent.m_myForm.resourceContext);
			try {
				imageView.setImageBitmap(BitmapFactory.decodeFile(path));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} catch (Exception e) {}
		} else
			rebuildHeader();
	}

	/**
	 * Does nothing until CreateGraphicObjects has created headerLayout. Each call recreates the
	 * image and title views, so their heights follow the current m_orientation.
	 */
	private void rebuildHeader(){
		if(headerLayout!=null){
			CMyFormDlg form=m_parent.m_myForm;

			headerLayout.removeAllViews();

			// For example, a header size of 40 with a 3-pixel selection line leaves 36 for the
			// image and title.
			int headerHeight=m_parent.tabHeaderSizes[form.m_orientation]-m_parent.m_selLineThickness-1;	//Allow for the selection line and a dividing line.

			if(!m_image.equals("")){
				String path=KResourceManager.resolvePath(m_image,form.resourceContext);
				imageView=new ImageView(form);
				try {
					imageView.setImageBitmap(BitmapFactory.decodeFile(path));
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} catch (Exception e) {}

				// With both an image and a title, the image gets two thirds of the header height
				// and the title one third. For example, 36 splits into 24 and 12 before conversion
				// to terminal units.
				if(!m_title.equals(""))
					imageRatio=2.0/3;
				else
					imageRatio=1.0;
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,form.PixelToTerminalUnit((int)(headerHeight*imageRatio),2)));

				headerLayout.addView(imageView);
			} else
				imageView=null;

			if(!m_title.equals("")){
				titleView=new TextView(form);
				titleView.setText(m_title);
				titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				UpdateTextColor();
				UpdateFont();

				if(!m_image.equals(""))
					titleRatio=1.0/3;
				else
					titleRatio=1.0;
				titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,form.PixelToTerminalUnit((int)(headerHeight*titleRatio),2)));

				headerLayout.addView(titleView);
			} else
				titleView=null;
		}
	}

	public View GetHeaderUIElement(){	//Gets the user interface element of the tab's header row.
		return headerLayout;
	}

	public void UpdateFont(){
		if(titleView!=null){
			CUtil.applyFont(m_parent.m_myForm,titleView,m_parent.m_font,m_parent.m_fontSize[m_parent.m_myForm.m_orientation],m_parent.m_fontProperties,m_parent.m_myForm.resourceContext);
		}
	}

	/**
	 * Only valid after CreateGraphicObjects, since m_uiContainer is used without a null check.
	 */
	void setBackgroundColor(int color){
		m_backgroundColor=color;
		m_uiContainer.setBackgroundColor(color);
	}

	public View GetTopLevelUIElement(){	//Gets the user interface element of the tab's top level item.
		return m_uiContainer;
	}

	public void UpdateTextColor(){
		if(titleView!=null){
			String color=m_parent.m_foregroundColor;
			if(!m_parent.m_selTextColor.equals("-2")){	//If a selected text color is given,
				if(!(m_parent.m_selTextColor.equals(m_parent.m_foregroundColor)))	//If selected text color differs from normal color,
					if(m_tabIndex==m_parent.GetCurSel()){	//If this is the selected tab,
						color=m_parent.m_selTextColor;
					}
			}
			titleView.setTextColor(CUtil.StringToForegroundColor(color,m_parent.m_myForm.m_dbPrefix));
		}
	}

	/**
	 * Header heights and font size depend on m_orientation, so the header is rebuilt on
	 * rotation.
	 */
	public void HandleRotation(){
		rebuildHeader();
		if(m_tabItems!=null)
			m_tabItems.updateLayout();	//Update the layout of the tab.
	}
}
