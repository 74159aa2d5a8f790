/*
 * Robolectric tests that load the sample project into CDadosCarregados and build a form for page 1
 * whose RunEvent only records "event@controlKey". They check the tab control that is the form's
 * first control: which tabs show, header placement and geometry, selection and title colours,
 * changes to tabs at run time, event delivery, enabling, looks, rotation and re-creation. Where a
 * test needs other settings, it edits the project table before calling show. show builds the form
 * and drains the main looper, so posted work such as the adapter's header refresh has run before
 * anything is asserted.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tab control in a form showing page 1 of the sample project (FormExample). */
@RunWith(RobolectricTestRunner.class)
public class CMyTabCtrlTest {
	/**
	 * Holds the events that the overridden RunEvent received, in order, each written as
	 * "event@controlKey".
	 */
	final List<String> events = new ArrayList<String>();
	CMyFormDlg form;
	CMyTabCtrl tabs;

	@Before
	public void openProject() {
		// m_rotationMode is a static that the rotation test sets to 2, so each test sets it back
		// to 0 here.
		CDadosCarregados.m_dbcProject = FormExample.createSampleProject();
		CDadosCarregados.m_rotationMode = 0;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		form = new CMyFormDlg(activity, "K", 1, FormExample.PROJECT_RESOURCES) {
			@Override
			public void RunEvent(int pageNumber, int controlKey, String event) {
				events.add(event + "@" + controlKey);
			}
		};
	}

	void show() {
		form.Show();
		idle();
		// The form builds its controls from the database in Show, so the tab control can only be
		// fetched afterwards.
		tabs = (CMyTabCtrl) form.m_items.m_controls.get(0);
	}

	void setControl(String column, Object value) {
		// Edits the row of control 10, the tab control, whose key the recorded events carry; tests
		// call this before show so the form reads the changed value.
		CDadosCarregados.m_dbcProject.execSQL("Update KMFCTL Set " + column + " = ? Where CTLIDC = 10", new Object[] { value });
	}

	static void idle() {
		// Runs every task posted to the main looper, including the adapter's deferred setting of
		// the headers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the titles in header order from the last child of each tab's custom view, because an
	 * image, when a tab has one, is the first child.
	 */
	List<String> headers() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.tabLayout.getTabCount(); i++) {
			ViewGroup header = (ViewGroup) tabs.tabLayout.getTabAt(i).getCustomView();
			titles.add(((TextView) header.getChildAt(header.getChildCount() - 1)).getText().toString());
		}
		return titles;
	}

	int titleColor(int tab) {
		ViewGroup header = (ViewGroup) tabs.m_tabs[tab].GetHeaderUIElement();
		return ((TextView) header.getChildAt(header.getChildCount() - 1)).getCurrentTextColor();
	}

	static AbsoluteLayout.LayoutParams place(View view) {
		return (AbsoluteLayout.LayoutParams) view.getLayoutParams();
	}

	/**
	 * The first x becomes a down, the last an up and any between them moves, all at y 5 and 20 ms
	 * apart; two equal xs make a tap, and falling xs make a leftward swipe.
	 */
	static void touch(View view, float... xs) {
		long start = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20 * i, action, xs[i], 5, 0));
		}
		idle();
	}

	@Test
	public void pageShowsTheVisibleTabsFromTheProjectDatabase() {
		// The project defines three tabs but hides one, so the headers and the pager hold only
		// two, Orders and Home.
		show();
		assertEquals(3, tabs.m_nTabs);
		assertEquals(Arrays.asList("Orders", "Home"), headers());
		assertEquals(2, tabs.viewPager.getAdapter().getCount());
		ViewGroup home = (ViewGroup) tabs.tabLayout.getTabAt(1).getCustomView();
		assertNotNull(((BitmapDrawable) ((ImageView) home.getChildAt(0)).getDrawable()).getBitmap());

		assertSame(form.m_layout, tabs.GetTopLevelUIElement().getParent());
		// The control sits at 10,10 and measures 300 by 400; with the header on top, the pager
		// starts at 48 and gets 400 - 48 = 352.
		assertEquals(Arrays.asList(10, 10, 300, 400), Arrays.asList(place(tabs.layout).x, place(tabs.layout).y, place(tabs.layout).width, place(tabs.layout).height));
		assertEquals(0, place(tabs.tabLayout).y);
		assertEquals(48, place(tabs.viewPager).y);
		assertEquals(352, place(tabs.viewPager).height);

		// Tabs can nest: the first page holds its own tab control inside that page's container,
		// which is also the pager's first child.
		CMyTabCtrl inner = (CMyTabCtrl) tabs.m_tabs[0].m_tabItems.m_controls.get(0);
		assertSame(tabs.m_tabs[0].m_uiContainer, inner.GetTopLevelUIElement().getParent());
		assertSame(tabs.m_tabs[0].m_uiContainer, tabs.viewPager.getChildAt(0));
		assertEquals(2, inner.m_nVisibleTabs);
	}

	@Test
	public void headerAtTheBottom() {
		// BOTTOM_CENTER puts the header under the pager, so the pager starts at 0 and the header
		// at 352, right after the pager's 352 pixels.
		setControl("CTLHDP", TextAlign.BOTTOM_CENTER.ordinal());
		show();
		assertEquals(352, place(tabs.tabLayout).y);
		assertEquals(0, place(tabs.viewPager).y);
		assertEquals(352, place(tabs.viewPager).height);
	}

	@Test
	public void selectionSkipsHiddenTabsAndRecoloursTitles() {
		show();
		assertEquals(0, tabs.GetCurSel());
		assertEquals(0xFFCC3300, titleColor(0));
		// SetValue(3) selects index 2, which is the second visible tab, so the header selects
		// position 1 and GetValue gives "2". The selected title turns 0xFFCC3300 and the others
		// 0xFF333333. Under the tabs' 1-based numbering, SetValue(2) would name the hidden tab,
		// and the selection stays at 2.
		tabs.SetValue(3);
		assertEquals(2, tabs.GetCurSel());
		assertEquals("2", tabs.GetValue());
		assertEquals(1, tabs.tabLayout.getSelectedTabPosition());
		assertEquals(0xFF333333, titleColor(0));
		assertEquals(0xFFCC3300, titleColor(2));
		tabs.SetValue(2);
		assertEquals(2, tabs.GetCurSel());
		tabs.SetValue(0);
		assertEquals(0, tabs.GetCurSel());
	}

	@Test
	public void tabsChangeAtRunTime() {
		show();
		// Tab numbers in these setters are 1-based, so 2 is Stock at index 1, which appears
		// between Orders and Home; hiding 1 then removes Orders.
		tabs.SetTabVisible(2, true);
		idle();
		assertEquals(Arrays.asList("Orders", "Stock", "Home"), headers());
		assertEquals(3, tabs.viewPager.getAdapter().getCount());
		tabs.SetTabVisible(1, false);
		idle();
		assertEquals(Arrays.asList("Stock", "Home"), headers());
		// Once it is selected after the refresh, Stock's page is visible and is a child of the
		// pager.
		tabs.viewPager.setCurrentItem(0);
		idle();
		assertEquals(View.VISIBLE, tabs.m_tabs[1].m_uiContainer.getVisibility());
		assertSame(tabs.viewPager, tabs.m_tabs[1].m_uiContainer.getParent());

		// Title 3 renames Home, and an image on tab 2 gives Stock's header two children. Colour
		// "255" is a decimal RGB value and gives opaque blue on Stock's page.
		tabs.SetTabTitle(3, "Start");
		tabs.SetTabImage(2, "home.png");
		assertEquals(Arrays.asList("Stock", "Start"), headers());
		assertEquals(2, ((ViewGroup) tabs.tabLayout.getTabAt(0).getCustomView()).getChildCount());
		tabs.SetTabBackgroundColor(2, "255");
		assertEquals(0xFF0000FF, ((ColorDrawable) tabs.m_tabs[1].m_uiContainer.getBackground()).getColor());

		// Each setter ignores numbers outside 1 to 3, such as 0, 4, -1 and 9, so the headers stay
		// unchanged.
		tabs.SetTabTitle(0, "x");
		tabs.SetTabTitle(4, "x");
		tabs.SetTabVisible(4, true);
		tabs.SetTabImage(-1, "x");
		tabs.SetTabBackgroundColor(9, "0");
		assertEquals(Arrays.asList("Stock", "Start"), headers());
	}

	@Test
	public void eventsReachTheFormUnlessBlocked() {
		// The ';' list of active events is matched regardless of case, and events arrive in upper
		// case. A click raises X1, a long click X18 and a change of selection X6, each tagged with
		// control key 10.
		setControl("CTLEVT", "x1;X6;x18");
		show();
		View page = tabs.m_tabs[0].m_uiContainer;
		page.performClick();
		page.performLongClick();
		tabs.SetValue(3);
		idle();
		assertEquals(Arrays.asList("X1@10", "X18@10", "X6@10"), events);

		events.clear();
		// While the form's eventsBlocked is set, none of these events reaches RunEvent.
		form.eventsBlocked = true;
		page.performClick();
		page.performLongClick();
		idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void touchOnATabsPageRepositionsTheFormsListEditor() {
		// Records the container and the show flag of each PositionList call.
		final List<Object> calls = new ArrayList<Object>();
		form.listEditor = new CListEditor() {
			@Override
			public void PositionList(CMyContainerItems container, boolean show) {
				calls.add(container);
				calls.add(show);
			}
		};
		setControl("CTLEVT", "X1");
		show();
		// A tap on the third page makes the form's list editor position itself for the form's own
		// items with show false, and the tap still raises X1.
		touch(tabs.m_tabs[2].m_uiContainer, 5, 5);
		assertEquals(Arrays.asList(form.m_items, false), calls);
		assertEquals(Arrays.asList("X1@10"), events);
	}

	@Test
	public void noEventsWhenNoneAreActive() {
		// An empty list activates no events, so clicks and selection changes raise nothing.
		setControl("CTLEVT", "");
		show();
		tabs.m_tabs[0].m_uiContainer.performClick();
		tabs.m_tabs[0].m_uiContainer.performLongClick();
		tabs.SetValue(3);
		idle();
		assertTrue(events.isEmpty());
	}

	@Test
	public void disabledControlTakesNoTabClickAndNoSwipe() {
		show();
		// While the control is disabled, a tap on the second header and a swipe from x 250 to 30
		// both leave the first tab selected. Once it is enabled, the same swipe moves to the next
		// visible tab, index 2, and a tap on header 0 goes back.
		tabs.SetEnabled(false);
		touch(tabs.tabLayout.getTabAt(1).view, 5, 5);
		touch(tabs.viewPager, 250, 150, 50, 30);
		assertEquals(0, tabs.GetCurSel());

		tabs.SetEnabled(true);
		touch(tabs.viewPager, 250, 150, 50, 30);
		assertEquals(2, tabs.GetCurSel());
		touch(tabs.tabLayout.getTabAt(0).view, 5, 5);
		assertEquals(0, tabs.GetCurSel());
	}

	@Test
	public void lookAndGeometry() {
		show();
		// Colours are decimal RGB strings, so 255 is blue and 65280 green. A standard border sets
		// drawBorder and pads the left, right and bottom by 2 but the top by 0.
		tabs.SetBackgroundColor("255");
		assertEquals(0xFF0000FF, ((ColorDrawable) tabs.layout.getBackground()).getColor());
		tabs.SetTextColor("65280");
		assertEquals(0xFF00FF00, titleColor(2));
		tabs.SetBorder(BorderType.STANDARD);
		assertTrue(tabs.layout.drawBorder);
		assertEquals(Arrays.asList(2, 0, 2, 2), Arrays.asList(tabs.layout.getPaddingLeft(), tabs.layout.getPaddingTop(), tabs.layout.getPaddingRight(), tabs.layout.getPaddingBottom()));
		tabs.SetVisible(false);
		assertEquals(View.INVISIBLE, tabs.layout.getVisibility());
		// SetVisible(false) gives INVISIBLE rather than GONE, and opacity is a percentage, so 50
		// gives an alpha of 0.5.
		tabs.SetOpacity(50);
		assertEquals(0.5f, tabs.layout.getAlpha(), 0.001);

		// With font size 20 and properties 1, UpdateFont gives the first tab's title 20-pixel bold
		// text.
		tabs.m_fontSize = new int[] { 20, 20 };
		tabs.m_fontProperties = 1;
		tabs.UpdateFont();
		TextView title = (TextView) ((ViewGroup) tabs.m_tabs[0].GetHeaderUIElement()).getChildAt(0);
		assertEquals(20f, title.getTextSize(), 0.001);
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle() & Typeface.BOLD);

		// Resizing the control to 200 by 250 leaves the pager 250 - 48 = 202 pixels tall.
		tabs.SetX(20);
		tabs.SetY(30);
		tabs.SetWidth(200);
		tabs.SetHeight(250);
		assertEquals(Arrays.asList(20, 30, 200, 250), Arrays.asList(place(tabs.layout).x, place(tabs.layout).y, place(tabs.layout).width, place(tabs.layout).height));
		assertEquals(202, place(tabs.viewPager).height);
	}

	@Test
	public void rotationUsesTheLandscapeGeometry() {
		show();
		Configuration landscape = new Configuration();
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// In landscape the control takes the project's landscape size of 460 by 280, and the pager
		// starts at 40, below a 40-pixel header.
		form.HandleRotation(landscape);
		assertEquals(Arrays.asList(460, 280), Arrays.asList(place(tabs.layout).width, place(tabs.layout).height));
		assertEquals(40, place(tabs.viewPager).y);

		// In rotation mode 2, the form scales the sizes given: 320 comes back as ScaleX(320),
		// which is larger, and 470 as ScaleY(470), which is smaller.
		CDadosCarregados.m_rotationMode = 2;
		tabs.SetWidth(320);
		tabs.SetHeight(470);
		assertEquals((int) form.ScaleX(320), tabs.GetWidth());
		assertEquals((int) form.ScaleY(470), tabs.GetHeight());
		assertTrue(tabs.GetWidth() > 320 && tabs.GetHeight() < 470);
	}

	@Test
	public void recreatedOnItsExistingView() {
		show();
		View view = tabs.GetTopLevelUIElement();
		Object header = tabs.tabLayout;
		tabs.SetValue(3);
		// DestroyGraphicObject keeps the selected index. When CreateGraphicObject is given the old
		// view, it reuses that view and the header, so the form still has one child and the pages
		// are back in the pager once the looper has run.
		assertTrue(tabs.DestroyGraphicObject());
		assertEquals("2", tabs.GetValue());
		assertTrue(tabs.CreateGraphicObject(form.m_layout, 0, form, view));
		idle();
		assertSame(header, tabs.tabLayout);
		assertSame(view, tabs.GetTopLevelUIElement());
		assertEquals(Arrays.asList("Orders", "Home"), headers());
		assertSame(tabs.viewPager, tabs.m_tabs[0].m_uiContainer.getParent());
		assertEquals(1, form.m_layout.getChildCount());
	}

	@Test
	public void recreatedFormKeepsTheSelectedTab() {
		show();
		tabs.SetValue(3);
		// Re-creating all of the form's controls on a cleared layout restores the selection, index
		// 2, and its highlight colour.
		form.m_items.destroyGraphicObjects();
		form.m_layout.removeAllViews();
		form.m_items.createGraphicObjects(form.m_layout);
		idle();
		assertEquals(2, tabs.GetCurSel());
		assertEquals(0xFFCC3300, titleColor(2));
	}
}
