package com.milerel.kclientlibv50;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/** The pages of a tab control's visible tabs, titled by them. */
public class TabPagerAdapter extends PagerAdapter {
	CMyTabCtrl m_tabCtrl;

	public TabPagerAdapter(CMyTabCtrl tabCtrl) {
		m_tabCtrl = tabCtrl;
	}

	/**
	 * Points the adapter at the tab control that re-creates its tabs on this adapter's view; once
	 * it has, the pager shows the new pages, and the headers (which the refresh replaces) are set
	 * again.
	 */
	public void setTabCtrl(CMyTabCtrl tabCtrl) {
		m_tabCtrl = tabCtrl;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
				for (int i = 0; i < m_tabCtrl.m_nVisibleTabs; i++)
					m_tabCtrl.tabLayout.getTabAt(i).setCustomView(m_tabCtrl.m_visibleTabs[i].GetHeaderUIElement());
			}
		});
	}

	@Override
	public int getCount() {
		return m_tabCtrl.m_nVisibleTabs;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = m_tabCtrl.m_visibleTabs[position].GetTopLevelUIElement();
		page.setVisibility(View.VISIBLE);	//A tab made visible after its page was created hidden.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** A page keeps its place while its tab is visible; pages of hidden or re-created tabs go. */
	@Override
	public int getItemPosition(Object object) {
		for (int i = 0; i < m_tabCtrl.m_nVisibleTabs; i++)
			if (m_tabCtrl.m_visibleTabs[i].GetTopLevelUIElement() == object)
				return i;
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return m_tabCtrl.m_visibleTabs[position].m_title;
	}
}
