/*
 * Builds an in-memory project database with page 1's two tab controls, points the runtime's shared
 * database at it, and shows the page through a form inside a Robolectric activity. It then walks
 * the view tree, the tab control's ViewPager at child 0 and its TabLayout at child 1, printing
 * each header and each tab page's content. Finally it clicks a header and prints the selection.
 * The shared database must be set before Show, which loads the controls from it, and each looper
 * idle flushes posted UI work before the views are read.
 */
package com.milerel.kclientlibv50;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the form runtime, run under Robolectric: shows page 1 of a small sample project (a
 * tab control with three tabs, the second hidden, the third with an image, its first holding a
 * tab control of its own), prints what the screen shows, then selects another tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FormExample {
	static final String PROJECT_RESOURCES = new File("src/example/project").getAbsolutePath();

	/** The sample project's database, table prefix "K". */
	static SQLiteDatabase createSampleProject() {
		// Passing null gives an in-memory database; CreateProjectTables then makes the tables with
		// the K prefix, hence KMFCTL and KMFPTD.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		CDadosCarregados.CreateProjectTables(db, "K");
		String control = "Insert Into KMFCTL (CTLIDC, CTLPAG, CTLPAR, CTLTAB, CTLTYP, CTLPSX, CTLPSY, CTLWDT, CTLHGT, CTLPX2, CTLPY2, CTLWD2, CTLHG2, CTLHDP, CTLHDS, CTLHD2, CTLBCR, CTLFCR, CTLSTC, CTLEVT) Values (?, 1, ?, ?, 16, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Control 10 sits on the page itself (parent 0, tab 0): portrait 10,10 size 300x400,
		// landscape 10,10 size 460x280, header sizes 48 and 40. CTLSBC is left NULL, which
		// LoadItems reads as an empty string.
		db.execSQL(control, new Object[] { 10, 0, 0, 10, 10, 300, 400, 10, 10, 460, 280, 1, 48, 40, "15790320", "3355443", "13382400", "X6" });
		// Control 20 is placed in tab 1 of control 10, and its selected-text colour "-2" means
		// none set.
		db.execSQL(control, new Object[] { 20, 10, 1, 0, 0, 300, 300, 0, 0, 460, 200, 1, 32, 32, "16777215", "0", "-2", "" });
		String tab = "Insert Into KMFPTD (PTDIDC, PTDORD, PTDVSB, PTDBCR, PTDTXT, PTDIMG) Values (?, ?, ?, ?, ?, ?)";
		db.execSQL(tab, new Object[] { 10, 1, 1, "16777215", "Orders", "" });
		// PTDVSB 0 marks the Stock tab as not visible.
		db.execSQL(tab, new Object[] { 10, 2, 0, "16777215", "Stock", "" });
		db.execSQL(tab, new Object[] { 10, 3, 1, "15132390", "Home", "home.png" });
		db.execSQL(tab, new Object[] { 20, 1, 1, "-2", "Open", "" });
		db.execSQL(tab, new Object[] { 20, 2, 1, "-2", "Closed", "" });
		return db;
	}

	/** The headers of the tab control in the view as the screen shows them. */
	static String describeTabs(ViewGroup tabControl) {
		// Child 1 is taken as the TabLayout of headers, as child 0 is used as the ViewPager in the
		// test.
		TabLayout tabLayout = (TabLayout) tabControl.getChildAt(1);
		StringBuilder s = new StringBuilder("headers");
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			ViewGroup header = (ViewGroup) tabLayout.getTabAt(i).getCustomView();
			s.append(" [");
			for (int j = 0; j < header.getChildCount(); j++) {
				View v = header.getChildAt(j);
				// A TextView adds its text, and an ImageView adds (image) only when it has a
				// drawable.
				s.append(v instanceof TextView ? ((TextView) v).getText() : ((ImageView) v).getDrawable() != null ? "(image)" : "");
			}
			s.append(tabLayout.getSelectedTabPosition() == i ? "]*" : "]");
		}
		return s.toString();
	}

	@Test
	public void showPage1() {
		// setup() takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CDadosCarregados.m_dbcProject = createSampleProject();
		CMyFormDlg form = new CMyFormDlg(activity, "K", 1, PROJECT_RESOURCES) {
			@Override
			public void RunEvent(int pageNumber, int controlKey, String event) {
				System.out.println("The form received event " + event + " of control " + controlKey + " on page " + pageNumber);
			}
		};
		form.Show();
		// Runs the main looper's pending tasks so the views are settled before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup tabControl = (ViewGroup) form.m_layout.getChildAt(0);
		System.out.println("Page 1, tab control: " + describeTabs(tabControl) + " (* selected)");
		ViewPager pager = (ViewPager) tabControl.getChildAt(0);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			System.out.println("  page " + pager.getAdapter().getPageTitle(i) + ": "
					+ (page.getChildCount() == 0 ? "empty" : "a tab control with " + describeTabs((ViewGroup) page.getChildAt(0))));
		}

		// Control 10 is the only row with parent 0, so it is the page's one top-level control.
		CMyTabCtrl tabCtrl = (CMyTabCtrl) form.m_items.m_controls.get(0);
		System.out.println("Clicking the header of Home");
		((TabLayout) tabControl.getChildAt(1)).getTabAt(1).view.performClick();
		// Lets the selection change and any posted event handlers run before printing.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Tab control: " + describeTabs(tabControl) + ", GetCurSel() = " + tabCtrl.GetCurSel());
	}
}
