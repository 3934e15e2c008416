/*
 * Supplies the pages of a start screen pager: page 0 is the categories list, and page n is a book
 * list fragment for index n−1 of the start page's book lists. getCount and getPageTitle use the
 * same offset, so with 3 lists there are 4 pages, and page 2 is titled from list index 1.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.controller.fragment.BookListFragment;
import com.cyvevo.bookland.mvc.controller.fragment.CategoriesListFragment;

public class StartPagePagerAdapter extends FragmentStatePagerAdapter {

	private StartPage startPage;
	private String categoryTitle;

	public StartPagePagerAdapter(FragmentManager fragmentManager, StartPage startPage, String categoryTitle) {
		super(fragmentManager);

		this.startPage = startPage;
		this.categoryTitle = categoryTitle;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			return CategoriesListFragment.newInstance();
		}

		return BookListFragment.newInstance(position - 1);
	}

	@Override
	public int getCount() {
		return startPage.getStartPagesBookList().size() + 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return position > 0 ? startPage.getStartPagesBookList().get(position - 1).getTitle() : categoryTitle;
	}

	/**
	 * Only swaps the fields; the pager sees the new count and titles once notifyDataSetChanged is
	 * called.
	 */
	public void setAdapterData(StartPage startPage, String categoryTitle) {
		this.startPage = startPage;
		this.categoryTitle = categoryTitle;
	}

}
