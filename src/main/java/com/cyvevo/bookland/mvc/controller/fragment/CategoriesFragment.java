/*
 * Hosts a ViewPager of pages for the category held by the CategoriesActivity, with a
 * PagerSlidingTabStrip as its tab row. onCreateView only finds and styles the views. The adapter
 * is built in onActivityCreated because it needs the activity's category, and on first creation
 * the pager opens on the second page. Page changes switch the sliding menu's touch mode, so a
 * swipe anywhere can open the menu only on the first page.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.activity.CategoriesActivity;
import com.cyvevo.bookland.mvc.controller.adapter.CategoriesPagerAdapter;

public class CategoriesFragment extends Fragment {
	
	private CategoriesPagerAdapter fragmentAdapter;
	private ViewPager viewPagerVVP;
	private PagerSlidingTabStrip viewPagerTabsViewExtLib;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_categories, container, 
				false);
		viewPagerVVP = (ViewPager) view.findViewById(R.id.view_pager);
		viewPagerTabsViewExtLib = (PagerSlidingTabStrip) view.findViewById(R.id.view_pager_tabs);
		viewPagerTabsViewExtLib.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
		// The dimension in pixels is rounded to the nearest int by adding 0.5 before truncating;
		// for example 13.6 becomes 14.1, then 14.
		viewPagerTabsViewExtLib.setTextSize((int) (
				getResources().getDimension(R.dimen.text_size_pager_sliding_tab) + 0.5f));
		viewPagerTabsViewExtLib.setOnPageChangeListener(onPageChangeListener);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adjustViewPager();
		// savedInstanceState is null only on first creation, so a recreated fragment does not
		// force page 1 over the page the pager restores.
		if (savedInstanceState == null) {
			viewPagerVVP.setCurrentItem(1);
		}
	}
	
	private void adjustViewPager() {
		// Requires the host to be a CategoriesActivity. The child fragment manager is used because
		// the pages are nested inside this fragment.
		CategoriesActivity catActivity = (CategoriesActivity) getActivity();
		Category category = catActivity.getCategory();
		fragmentAdapter = new CategoriesPagerAdapter(getChildFragmentManager(), category);
		viewPagerVVP.setAdapter(fragmentAdapter);
		viewPagerTabsViewExtLib.setViewPager(viewPagerVVP);
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// On page 0 the menu opens from anywhere; on other pages only from the edge, so
			// horizontal swipes change pages instead.
			boolean isFirstItem = position == 0;
			SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
			slidingMenu.setTouchModeAbove(isFirstItem
					? SlidingMenu.TOUCHMODE_FULLSCREEN : SlidingMenu.TOUCHMODE_MARGIN);
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
}
